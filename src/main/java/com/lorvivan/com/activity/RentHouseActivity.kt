/*
 * Shows the current user's houses filtered by four cascading spinners (village, building, floor
 * and type) and opens the contract screen for a tapped house, in rent or check-out mode taken from
 * the launching intent's isRent extra. initData loads each level from HouseDao in order, with each
 * query narrowed by the choices above it, and keeps earlier selections while they still return
 * rows. clickSet reloads only the levels below a changed spinner. Both end by filling the grid
 * adapter and flagging houses that have contracts through ContractDao. Coming back from the
 * contract or house-edit screen with result code 11 runs initData again.
 */
package com.lorvivan.com.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.MyDialog
import com.xuexiang.xui.widget.spinner.materialspinner.MaterialSpinner
import com.lorvivan.com.R
import com.lorvivan.com.adapter.Room1Adapter
import com.lorvivan.com.base.BaseActivity
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.ContractDao
import com.lorvivan.com.db.House
import com.lorvivan.com.db.HouseDao
import kotlinx.android.synthetic.main.activity_rent_house.*
import java.io.Serializable

class RentHouseActivity : BaseActivity() {

    private lateinit var houseDao: HouseDao
    private lateinit var contractDao: ContractDao
    /**
     * Id of the logged-in user, set at the start of initData; every DAO query is scoped to it, so
     * clickSet relies on initData having run first.
     */
    private var uId: Int? = null
    /**
     * Saved selection for each level. Null means the next initData takes the first entry of that
     * level's list.
     */
    private var village: String? = null
    private var building: String? = null
    private var layer: String? = null
    private var type: String? = null

    /**
     * These lists are cleared at the start of each load so that results from an earlier load never
     * add to the new ones.
     */
    private var houseList:ArrayList<House> = ArrayList()
    private var villageList:ArrayList<String> = ArrayList()
    private var buildingList:ArrayList<String> = ArrayList()
    private var layerList:ArrayList<String> = ArrayList()
    private var typeList:ArrayList<String> = ArrayList()

    private val numAdapter = Room1Adapter()

    /**
     * Chooses the screen title and is forwarded to HouseContractActivity. It is read from the
     * extras with !!, so the activity must be started with a bundle.
     */
    private var isRent = true
    override fun getLayoutID(): Int {
        return R.layout.activity_rent_house
    }

    override fun initView() {
        setTransparencyBar()
        setNavigationBarColorBlack()
        isRent = intent.extras!!.getBoolean("isRent")

        iv_head_back.setOnClickListener {
            finish()
        }

        if (isRent){
            tv_head_title.text = "租房"
        }else{
            tv_head_title.text = "退房"
        }

        rv_room.adapter = numAdapter
        // Four columns of room cells, filled vertically.
        rv_room.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)

        // The tapped House goes out as Serializable together with the mode, under request code 11,
        // so a return with result 11 refreshes the list.
        numAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val bundle = Bundle()
            bundle.putSerializable("house", adapter.getItem(position) as Serializable)
            bundle.putBoolean("isRent",isRent)
            gotoActivityForResult(HouseContractActivity::class.java,bundle,11)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 11 triggers a reload; any other result leaves the lists and selections
        // unchanged.
        if (resultCode == 11){
            initData()
        }
    }
    /**
     * Rebuilds all four spinners and the house grid from the database. It restarts itself whenever
     * a saved selection no longer yields anything at the level below.
     */
    override fun initData() {
        uId = SpUtils.getUserInfo(this).id
        villageList.clear()
        buildingList.clear()
        layerList.clear()
        houseList.clear()
        typeList.clear()
        houseDao = AppDatabase.getInstance(this).houseDao()
        contractDao = AppDatabase.getInstance(this).contractDao()
        // Example: the saved village is A, but A now has no buildings. Village becomes null, the
        // rerun picks villageList[0], and the load continues from there.
        villageList.addAll(houseDao.searchAllVillage(uId!!))
        if (villageList.size>0){
            if (village==null){
                village = villageList[0]
            }
            buildingList.addAll(houseDao.searchBuildingByVillage(village,uId!!))
            if (buildingList.size<1){
                village = null
                initData()
                return
            }
        }
        if (buildingList.size>0){
            if (building==null){
                building = buildingList[0]
            }
            // Same pattern one level down: a building with no floors is dropped and the whole load
            // restarts, reselecting from the village level.
            layerList.addAll(houseDao.searchLayerByVillage(village,building,uId!!))
            if (layerList.size<1){
                building = null
                initData()
                return
            }
        }
        if (layerList.size>0){
            if (layer==null){
                layer = layerList[0]
            }
            typeList.addAll(houseDao.searchTypeByVillage(village,building,layer,uId!!))
            if (typeList.size<1){
                layer = null
                initData()
                return
            }
        }

        // A type missing from the new list is replaced by the first entry directly, because no
        // level below it needs to be checked.
        if (typeList.size>0){
            if (type==null || !typeList.contains(type)){
                type = typeList[0]
            }
        }

        spn_village.setItems(villageList)
        spn_building.setItems(buildingList)
        spn_layer.setItems(layerList)
        spn_type.setItems(typeList)
        // setItems selects the first entry; the kept choices are shown instead.
        if (typeList.size>0){
            spn_village.setSelectedIndex(villageList.indexOf(village))
            spn_building.setSelectedIndex(buildingList.indexOf(building))
            spn_layer.setSelectedIndex(layerList.indexOf(layer))
            spn_type.setSelectedIndex(typeList.indexOf(type))
        }

        // Houses are fetched with the saved fields rather than the spinner selections; after the
        // indexes set above, both point to the same entries.
        houseList.addAll(houseDao.searchHouseByType(village,building,layer,type,uId!!))

        numAdapter.setList(houseList)

        checkHasContract(houseList)


        // A spinner with fewer than two items offers nothing else to choose, so tapping it offers
        // to create a new house instead. These listeners are assigned again on every load,
        // replacing the earlier ones.
        spn_village.setOnClickListener {
            if (spn_village.items.size<2){
                showHouseDialog("小区")
            }
        }
        spn_building.setOnClickListener {
            if (spn_building.items.size<2){
                showHouseDialog("楼栋")
            }
        }
        spn_layer.setOnClickListener {
            if (spn_layer.items.size<2){
                showHouseDialog("楼层")
            }
        }
        spn_type.setOnClickListener {
            if (spn_type.items.size<2){
                showHouseDialog("房屋类型")
            }
        }

        // Each spinner reports its level to clickSet, numbered 1 for village through 4 for type.
        spn_village.setOnItemSelectedListener { view, position, id, item ->
            clickSet(1,item)
        }

        spn_building.setOnItemSelectedListener { view, position, id, item ->
            clickSet(2,item)
        }
        spn_layer.setOnItemSelectedListener { view, position, id, item ->
            clickSet(3,item)
        }

        spn_type.setOnItemSelectedListener { view, position, id, item ->
            clickSet(4,item)
        }
    }

    /**
     * level is the one that changed, 1 = village through 4 = type. Only levels below it are reloaded;
     * for example, level 2 reloads floors and types but keeps buildings. Queries read the spinners'
     * current selections, not the saved fields.
     */
    private fun clickSet(level:Int , item:Any){
        // The old houses are dropped before the reload; the same list is handed to the adapter
        // again below.
        houseList.clear()

        if (level<2){
            buildingList.clear()
            buildingList.addAll(houseDao.searchBuildingByVillage(spn_village.selectedItem as String, uId!!))
            spn_building.setItems(buildingList)
        }
        if (level<3){
            layerList.clear()
            layerList.addAll(houseDao.searchLayerByVillage(spn_village.selectedItem as String,spn_building.selectedItem as String,uId!!))
            spn_layer.setItems(layerList)
        }
        if (level<4){
            typeList.clear()
            typeList.addAll(houseDao.searchTypeByVillage(spn_village.selectedItem as String,spn_building.selectedItem as String,spn_layer.selectedItem as String,uId!!))
            spn_type.setItems(typeList)
        }

        houseList.addAll(houseDao.searchHouseByType(spn_village.selectedItem as String,spn_building.selectedItem as String,spn_layer.selectedItem as String,spn_type.selectedItem as String,uId!!))

        numAdapter.setList(houseList)

        checkHasContract(houseList)
        // Only the changed level's field is saved. Lower fields keep their old values until
        // initData replaces them, either because a query comes back empty or, for type, because
        // the value is missing from the list.
        when(level){
            1 -> {
                village = item.toString()
            }
            2 -> {
                building = item.toString()
            }
            3 -> {
                layer = item.toString()
            }
            4 -> {
                type = item.toString()
            }
        }
    }


    /**
     * Runs one contract query per house and requires house.id to be non-null. This method only
     * ever sets the flag to true; houses without contracts keep whatever flag they already had.
     */
    private fun checkHasContract(list:ArrayList<House>){
        for (house in list){
            val contracts = contractDao.searchByHouseId(house.id!!)
            if (contracts.isNotEmpty()){
                house.setHasContract(true)
            }
        }
    }

    /**
     * str names the level that has nothing else to offer. Confirming opens HouseActivity in add
     * mode with a blank House under request 11, so a return with result 11 reloads this screen.
     */
    private fun showHouseDialog(str:String){
        val dialog = MyDialog(this,"暂无其他$str，是否新建房源信息？")
        dialog.setDialogListener {
            val bundle = Bundle()
            bundle.putBoolean("isAdd",true)
            bundle.putSerializable("house", House())
            gotoActivityForResult(HouseActivity::class.java, bundle, 11)
        }
        dialog.show()
    }

    private fun checkHouse():Boolean{
        val list = AppDatabase.getInstance(this).houseDao().searchAllVillage(SpUtils.getUserInfo(this).id)
        return list.size >= 1
    }

}
