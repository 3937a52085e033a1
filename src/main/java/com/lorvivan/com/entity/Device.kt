package com.lorvivan.com.entity

/** A fitting of a house; b is "1" when the house has it, else "0". */
class Device(val name: String, var b: String = "0")
