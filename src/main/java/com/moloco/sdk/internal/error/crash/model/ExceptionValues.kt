/*
 * Serializable wrapper that nests the exception list under a values key.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
class ExceptionValues(
    val values: List<ExceptionValue>,
)
