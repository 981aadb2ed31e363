/*
 * Declares a single empty class with no fields or behavior.
 */
package com.jalveren.baiti

/**
 * With no body, Kotlin gives it only a public no-argument constructor.
 */
class `MainActivity$ParsedData$$ExternalSyntheticBackport0`
