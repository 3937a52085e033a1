package com.lorvivan.com.entity

/** A fitting of a house; flag is "1" when the house has it, else "0". */
class Device(val name: String, var flag: String = "0")
