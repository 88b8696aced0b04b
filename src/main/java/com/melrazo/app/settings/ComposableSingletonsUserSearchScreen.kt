package com.melrazo.app.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds lambdas as singletons so every caller reuses one instance rather than allocating per
 * composition.
 */
object `ComposableSingletons$UserSearchScreenKt` {
    // Shared composable lambda, created once under a fixed group key and without recomposition tracking
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(725062048, false, UserSearchScreenLambda1) as Function2<Composer, Int, Unit>
}
