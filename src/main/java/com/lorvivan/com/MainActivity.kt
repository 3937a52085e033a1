/*
 * Opens the room list in one of two modes from two buttons. Both buttons open the same
 * RentHouseActivity and differ only in the isRent flag passed as an extra: true for letting rooms,
 * false for checking tenants out.
 */
package com.lorvivan.com

import android.os.Bundle
import android.view.View
import com.lorvivan.com.activity.RentHouseActivity
import com.lorvivan.com.base.BaseActivity

/** The signed-in user's start: letting rooms (租房) or checking tenants out (退房). */
class MainActivity : BaseActivity() {
    override fun getLayoutID(): Int = R.layout.activity_main

    override fun initView() {
        setTransparencyBar()
        findViewById<View>(R.id.tv_rent).setOnClickListener { openRooms(true) }
        findViewById<View>(R.id.tv_out).setOnClickListener { openRooms(false) }
    }

    private fun openRooms(isRent: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("isRent", isRent)
        gotoActivity(RentHouseActivity::class.java, bundle)
    }
}
