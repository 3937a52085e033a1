/*
 * Fills a caller's list with every fitting, each with flag "0", replacing what the list held.
 */
package com.lorvivan.com.entity

/** The fittings a house can have, in the order of its stored flags. */
object DeviceData {
    private val names = arrayOf("床", "衣柜", "书桌", "空调", "热水器", "洗衣机", "冰箱", "电视", "宽带", "燃气", "暖气", "沙发")

    fun getData(list: ArrayList<Device>) {
        list.clear()
        names.forEach { list.add(Device(it)) }
    }
}
