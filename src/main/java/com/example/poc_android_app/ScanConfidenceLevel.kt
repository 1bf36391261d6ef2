/*
 * Three confidence levels, declared highest first, so HIGH has ordinal 0.
 */
package com.example.poc_android_app

enum class ScanConfidenceLevel { HIGH, MEDIUM, LOW }
