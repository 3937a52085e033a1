/*
 * Shows one room and its stored contracts, and opens the contract and room editors from here.
 * initView takes the room and the mode from the extras and wires the views. initData reloads the
 * contracts, and runs again whenever a contract screen answers 11. That answer is passed up with
 * setResult(11) so the screen that opened this one can reload too.
 */
package com.lorvivan.com.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseActivity
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.Contract
import com.lorvivan.com.db.House

/**
 * A room and its contracts. Renting (isRent) adds a contract or edits one; checking out ends one.
 * The room itself can be edited too. Every change hands result 11 back, so the room grid reloads.
 */
class HouseContractActivity : BaseActivity() {
    private lateinit var house: House
    /**
     * Defaults to true when the extra is absent. It picks the title, whether the add button shows,
     * and the mode a tapped contract opens in.
     */
    private var isRent = true
    private val contractAdapter = object : BaseQuickAdapter<Contract, BaseViewHolder>(R.layout.item_contract) {
        override fun convert(holder: BaseViewHolder, item: Contract) {
            holder.setText(R.id.tv_info, "${item.name}  ${item.phone}\n${item.startTime} 至 ${item.lastTime}  租金 ${item.rent}")
        }
    }

    override fun getLayoutID(): Int = R.layout.activity_house_contract

    override fun initView() {
        setTransparencyBar()
        setNavigationBarColorBlack()
        // The cast throws if the extra is missing or not a House, so callers must always pass one.
        house = intent.getSerializableExtra("house") as House
        isRent = intent.getBooleanExtra("isRent", true)
        findViewById<TextView>(R.id.tv_head_title).text = if (isRent) "租客合同" else "退租"
        findViewById<View>(R.id.iv_head_back).setOnClickListener { finish() }
        val edit = findViewById<TextView>(R.id.tv_head_sure)
        edit.visibility = View.VISIBLE
        edit.text = "编辑房源"
        edit.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("house", house)
            bundle.putBoolean("isAdd", false)
            gotoActivityForResult(HouseActivity::class.java, bundle, EDIT_HOUSE)
        }
        findViewById<TextView>(R.id.tv_house).text = "${house.title}\n${house.village} ${house.building}栋 " +
            "${house.layer}层 ${house.number}号  ${house.type}  ${house.area}㎡  ${house.phone}"
        val add = findViewById<View>(R.id.tv_add)
        add.visibility = if (isRent) View.VISIBLE else View.GONE
        // A new Contract has a null id, so the database assigns one when the editor inserts it.
        add.setOnClickListener { openContract(Contract(), 0) }
        val list = findViewById<RecyclerView>(R.id.rv_contract)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = contractAdapter
        // Tapping a contract edits it (mode 1) while renting, or ends it (mode 2) while checking
        // out.
        contractAdapter.setOnItemClickListener { _, _, position ->
            openContract(contractAdapter.getItem(position), if (isRent) 1 else 2)
        }
    }

    override fun initData() {
        contractAdapter.setList(AppDatabase.getInstance(this).contractDao().searchByHouseId(house.id))
    }

    /** mode 0 adds, 1 edits, 2 ends the tenancy. */
    private fun openContract(contract: Contract, mode: Int) {
        val bundle = Bundle()
        bundle.putSerializable("contract", contract)
        bundle.putInt("houseId", house.id)
        bundle.putInt("mode", mode)
        // All contract screens share request 11, so any result 11 not from EDIT_HOUSE reloads this
        // list.
        gotoActivityForResult(ContractActivity::class.java, bundle, 11)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 11) {
            // Passed on before either branch, so the screen below reloads even when this one stays
            // open.
            setResult(11)
            // The room was changed or deleted: the room grid shows it anew.
            if (requestCode == EDIT_HOUSE) finish() else initData()
        }
    }

    companion object {
        private const val EDIT_HOUSE = 12
    }
}
