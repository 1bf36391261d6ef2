package com.example.poc_android_app

object Localization {
    /** The language of the trading-card collection's texts. */
    enum class Lang { EN, DE }
}

typealias Lang = Localization.Lang
