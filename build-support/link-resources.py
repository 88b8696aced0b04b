#!/usr/bin/env python3
"""Resource step for Robolectric (run by Maven after aar-classpath.groovy, before compile).

- aapt (v1, Debian package 'aapt') packages src/main/res (ids pinned by res/values/public.xml)
  together with the res/ of every Android library on the class path (target/aar/aars.txt),
  linked against Debian's framework-res.apk (API 29), into target/resources.ap_; attributes
  that API 29 lacks (android:lStar) are dropped from the libraries' copies;
- it writes R.java for every library package (--extra-packages) to target/generated-sources/aapt
  (the app's own R.java stays the hand-written one in src/main/java);
- it merges the <activity>/<provider>... entries of the libraries' manifests into the app
  manifest (very small merge: application children only; enough for ui-test-manifest);
- it writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
Args: <basedir> <app package>
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

base, app_pkg = sys.argv[1], sys.argv[2]
tgt = os.path.join(base, "target")
aars = [l.strip() for l in open(os.path.join(tgt, "aar", "aars.txt")) if l.strip()]
FRAMEWORK = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
AAPT = os.environ.get("AAPT", "aapt")
ANDROID = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")

# skip list: resources aapt v1 cannot compile against API 29 (see README); filled as found
SKIP_RES = set(os.environ.get("AAPT_SKIP_RES", "").split(",")) - {""}

# packages whose R class is hand-written in src/main/java
HAND_WRITTEN_R = {"androidx.recyclerview"}
pkgs, resdirs = [], []
app_manifest = ET.parse(os.path.join(base, "src/main/AndroidManifest.xml"))
app_root = app_manifest.getroot()
app_appl = app_root.find("application")
for d in aars:
    mf = os.path.join(d, "AndroidManifest.xml")
    if not os.path.isfile(mf):
        continue
    root = ET.parse(mf).getroot()
    pkg = root.get("package")
    r = os.path.join(d, "res")
    has_res = os.path.isdir(r) and any(os.scandir(r))
    has_rtxt = os.path.isfile(os.path.join(d, "R.txt")) and os.path.getsize(os.path.join(d, "R.txt")) > 0
    if pkg and pkg != app_pkg and pkg not in HAND_WRITTEN_R and (has_res or has_rtxt) and pkg not in pkgs:
        pkgs.append(pkg)
    if has_res:
        resdirs.append(r)
    appl = root.find("application")
    if appl is not None and app_appl is not None:
        for child in appl:
            name = child.get(f"{{{ANDROID}}}name")
            if child.tag in ("activity", "provider", "service", "receiver") and name:
                if name.startswith("."):
                    name = pkg + name
                    child.set(f"{{{ANDROID}}}name", name)
                if not any(c.get(f"{{{ANDROID}}}name") == name for c in app_appl):
                    app_appl.append(child)

os.makedirs(tgt, exist_ok=True)
os.makedirs(os.path.join(tgt, "merged-manifest"), exist_ok=True)
merged = os.path.join(tgt, "merged-manifest", "AndroidManifest.xml")
app_manifest.write(merged, xml_declaration=True, encoding="utf-8")
with open(merged, encoding="utf-8") as f:
    txt = f.read().replace("${applicationId}", app_pkg)
with open(merged, "w", encoding="utf-8") as f:
    f.write(txt)

# drop resource files that aapt v1 cannot compile (copy libraries' res into a filtered tree)
work = os.path.join(tgt, "aapt-res")
shutil.rmtree(work, ignore_errors=True)
lib_res = []
for i, r in enumerate(resdirs):
    dst = os.path.join(work, f"{i:03d}")
    shutil.copytree(r, dst)
    for rel in SKIP_RES:
        p = os.path.join(dst, rel)
        if os.path.exists(p):
            os.remove(p)
    # aapt v1 does not know the short form <id name="x"/> that newer AARs use, nor API 31's android:lStar
    for dp, _, fs in os.walk(os.path.join(dst)):
        for fn in fs:
            fp = os.path.join(dp, fn)
            if not fn.endswith(".xml"):
                continue
            t = open(fp, encoding="utf-8").read()
            t2 = re.sub(r'\sandroid:lStar="[^"]*"', "", t)
            if os.path.basename(dp).startswith("values"):
                t2 = re.sub(r"<id(\s+name=)", r'<item type="id"\1', t2).replace("</id>", "</item>")
                t2 = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', "", t2)
            if t2 != t:
                open(fp, "w", encoding="utf-8").write(t2)
    lib_res.append(dst)

gen = os.path.join(tgt, "generated-sources", "aapt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
assets = os.path.join(base, "src/main/assets")
if not os.path.isdir(assets):
    assets = os.path.join(tgt, "empty-assets"); os.makedirs(assets, exist_ok=True)
apk = os.path.join(tgt, "resources.ap_")
cmd = [AAPT, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", merged, "-I", FRAMEWORK, "-F", apk, "-J", gen, "-A", assets,
       "-S", os.path.join(base, "src/main/res")]
for r in lib_res:
    cmd += ["-S", r]
if pkgs:
    cmd += ["--extra-packages", ":".join(pkgs)]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit(f"link-resources: aapt failed (rc {r.returncode})")
# the app keeps its hand-written R.java
app_r = os.path.join(gen, *app_pkg.split("."), "R.java")
if os.path.exists(app_r):
    os.remove(app_r)

tc = os.path.join(tgt, "test-classes", "com", "android", "tools")
os.makedirs(tc, exist_ok=True)
with open(os.path.join(tc, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={merged}\n")
    f.write(f"android_resource_apk={apk}\n")
    f.write(f"android_merged_assets={assets}\n")
    f.write(f"android_custom_package={app_pkg}\n")
print(f"link-resources: {len(resdirs)} library res dirs, {len(pkgs)} R packages -> {apk}")
