/*
 * An enum with two values, WIFI and BT; their declaration order fixes the ordinals.
 */
package com.example.stormcloudagent

enum class Mode { WIFI, BT }
