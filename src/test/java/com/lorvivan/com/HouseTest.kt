/*
 * Covers the house side of the app with top-level functions that insert houses and open the room
 * grid, which ContractTest also uses, and with HouseTest. HouseTest checks the DAO's village,
 * building, layer and type queries, the string form of path lists, browsing rooms level by level,
 * and adding, editing and deleting a house. Every test signs in user 7 first and closes the
 * database at the end. The room grid opens the house and contract screens for result, and result
 * code 11 coming back makes the grid reload.
 */
package com.lorvivan.com

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.config.PictureConfig
import com.lorvivan.com.activity.HouseActivity
import com.lorvivan.com.activity.HouseContractActivity
import com.lorvivan.com.activity.RentHouseActivity
import com.lorvivan.com.adapter.Room1Adapter
import com.lorvivan.com.base.ArrayUtil
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.Contract
import com.lorvivan.com.db.House
import com.xuexiang.xui.widget.spinner.materialspinner.MaterialSpinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Inserts a house for uId (7 unless given), with its title and photo file name built from number,
 * and returns the same object.
 */
fun house(village: String, building: String, layer: String, type: String, number: String, uId: Int = 7) = House().apply {
    this.uId = uId
    this.village = village
    this.building = building
    this.layer = layer
    this.type = type
    this.number = number
    title = "朝南$number"
    area = "40"
    phone = "13800000000"
    pics = ArrayUtil.arrayListToString(listOf(picturesDir() + "$number.png"))
    // Twelve device flags stored as strings, with only the first set to 1.
    devices = ArrayUtil.arrayToString(Array(12) { if (it == 0) "1" else "0" })
    AppDatabase.getInstance(app).houseDao().insert(this)
}

/**
 * Opens the room grid in rent mode when isRent is true, otherwise in check-out mode.
 */
fun rooms(isRent: Boolean) = start(RentHouseActivity::class.java, Bundle().apply { putBoolean("isRent", isRent) })

/**
 * The list the grid's Room1Adapter holds, which reflects the grid's most recent reload.
 */
fun grid(screen: RentHouseActivity) = (screen.findViewById<RecyclerView>(R.id.rv_room).adapter as Room1Adapter).data

@RunWith(RobolectricTestRunner::class)
class HouseTest {
    private val houses get() = AppDatabase.getInstance(app).houseDao()

    @Before
    fun signedIn() = signIn(7)

    @After
    fun close() = closeDatabase()

    /**
     * Five houses for user 7 spread over two villages, several buildings, layers and types, plus
     * one house for user 8 at the same village, building, layer and type as 101 and 102. Every
     * query therefore has to filter by user.
     */
    private fun addHouses() {
        house("阳光小区", "1", "1", "一室", "101")
        house("阳光小区", "1", "1", "一室", "102")
        house("阳光小区", "1", "2", "两室", "201")
        house("阳光小区", "2", "1", "一室", "2101")
        house("幸福里", "5", "3", "其他", "503")
        house("阳光小区", "1", "1", "一室", "999", uId = 8)
    }

    /**
     * The entries a MaterialSpinner currently offers, used to check that each level refills when
     * the level above it changes.
     */
    private fun items(screen: RentHouseActivity, id: Int) = screen.findViewById<MaterialSpinner>(id).items

    @Test
    fun mainOpensRentAndCheckOut() {
        val main = start(MainActivity::class.java)
        // Both main-screen entries open the same room grid and differ only in isRent; the default
        // passed is the opposite value, so a missing extra fails.
        for ((id, isRent) in listOf(R.id.tv_rent to true, R.id.tv_out to false)) {
            tap(main, id)
            val next = nextStarted(main)
            assertEquals(RentHouseActivity::class.java.name, next.component!!.className)
            assertEquals(isRent, next.getBooleanExtra("isRent", !isRent))
        }
    }

    @Test
    fun daoCascadeKeepsUsersAndLevelsApart() {
        addHouses()
        // The village repeated across five houses comes back once, and user 8's only village never
        // shows up in user 7's list.
        assertEquals(listOf("幸福里", "阳光小区"), houses.searchAllVillage(7))
        assertEquals(listOf("阳光小区"), houses.searchAllVillage(8))
        // Each level is narrowed by every level above it and by the user.
        assertEquals(listOf("1", "2"), houses.searchBuildingByVillage("阳光小区", 7))
        assertEquals(listOf("1", "2"), houses.searchLayerByVillage("阳光小区", "1", 7))
        assertEquals(listOf("两室"), houses.searchTypeByVillage("阳光小区", "1", "2", 7))
        // User 8's room 999 matches every level but is left out by uId.
        assertEquals(listOf("101", "102"), houses.searchHouseByType("阳光小区", "1", "1", "一室", 7).map { it.number })
    }

    @Test
    fun arrayUtilRoundTrip() {
        // The paths contain spaces, quotes, commas and brackets, so the stored string has to keep
        // the characters inside a path apart from the separators between paths.
        val paths = arrayListOf("/a/b c.png", "/d/\"e\",[f].png")
        assertEquals(paths, ArrayUtil.stringToArray(ArrayUtil.arrayListToString(paths))!!.toList())
        assertEquals(listOf("0", "1"), ArrayUtil.stringToArray(ArrayUtil.arrayToString(arrayOf("0", "1")))!!.toList())
        // An empty list string gives an empty array, not null.
        assertEquals(0, ArrayUtil.stringToArray("[]")!!.size)
    }

    @Test
    fun browseRoomsByCascade() {
        addHouses()
        val contracts = AppDatabase.getInstance(app).contractDao()
        // Gives 102, the second match for that type, a contract, so only 102 should be flagged.
        contracts.insert(Contract().apply { houseId = houses.searchHouseByType("阳光小区", "1", "1", "一室", 7)[1].id })
        val screen = rooms(true)
        assertEquals("租房", text(screen, R.id.tv_head_title))
        assertEquals(listOf("幸福里", "阳光小区"), items(screen, R.id.spn_village))
        // Before anything is chosen, the grid shows the rooms of the first village offered, which
        // has only room 503.
        assertEquals(listOf("503"), grid(screen).map { it.number })

        screen.findViewById<View>(R.id.spn_village).performClick()
        // Choosing popup row 1 refills the building and layer spinners and shows the rooms at
        // building 1, layer 1.
        shadowOf(app).latestListPopupWindow.listView!!.performItemClick(null, 1, 1)
        assertEquals(listOf("1", "2"), items(screen, R.id.spn_building))
        assertEquals(listOf("1", "2"), items(screen, R.id.spn_layer))
        assertEquals(listOf("101", "102"), grid(screen).map { it.number })
        // The has-contract flag is set per room from the contract table: false for 101 and true
        // for 102.
        assertEquals(listOf(false, true), grid(screen).map { it.isHasContract })

        item(screen, R.id.rv_room, 1).performClick()
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(HouseContractActivity::class.java.name, open.intent.component!!.className)
        // The request code is 11, the same value the grid later receives as the result code.
        assertEquals(11, open.requestCode)
        assertEquals("102", (open.intent.getSerializableExtra("house") as House).number)
        assertTrue(open.intent.getBooleanExtra("isRent", false))
        // After the result the grid keeps the chosen village and reloads its rooms instead of
        // going back to the first village.
        shadowOf(screen).receiveResult(open.intent, 11, null)
        assertEquals("阳光小区", text(screen, R.id.spn_village))
        assertEquals(listOf("101", "102"), grid(screen).map { it.number })
    }

    @Test
    fun addHouseFromEmptyList() {
        val screen = rooms(true)
        // With no houses, opening the village spinner asks whether to create one, and confirming
        // opens the house form for result.
        screen.findViewById<View>(R.id.spn_village).performClick()
        assertEquals("暂无其他小区，是否新建房源信息？", confirmDialog())
        val open = shadowOf(screen).nextStartedActivityForResult
        val add = Robolectric.buildActivity(HouseActivity::class.java, open.intent).setup().get()
        assertEquals("创建房间", text(add, R.id.tv_head_title))
        // The photo check comes before any text field.
        assertEquals("请上传房间图片", tap(add, R.id.tv_sure))
        item(add, R.id.rv_pic, 0).findViewById<View>(R.id.iv_pic).performClick()
        answerPicker(add, PictureConfig.CHOOSE_REQUEST, picked("room.png"))
        val fields = listOf(
            R.id.et_village to "请填写小区信息", R.id.et_building to "请填写楼栋信息", R.id.et_layer to "请填写层数信息",
            R.id.et_num to "请填写门牌号信息", R.id.et_area to "请填写面积信息", R.id.et_title to "请填写标题",
            R.id.et_phone to "请填写联系电话")
        // Each save reports the first empty field in form order; the village gets a name and every
        // other field gets 3, so building, layer and number all end up as 3.
        for ((id, message) in fields) {
            assertEquals(message, tap(add, R.id.tv_sure))
            fill(add, id, if (id == R.id.et_village) "阳光小区" else "3")
        }
        // The house type and at least one device are checked last.
        assertEquals("请添加房屋配置设施", tap(add, R.id.tv_sure))
        // Type item 3 stores the type string used in the lookup below, and device item 0 sets flag
        // 0 to 1.
        item(add, R.id.rv_type, 3).performClick()
        item(add, R.id.rv_device, 0).performClick()
        tap(add, R.id.tv_sure)
        assertEquals("是否确认添加房源信息?", confirmDialog())
        waitFor { add.isFinishing }
        assertEquals(11, shadowOf(add).resultCode)

        val stored = houses.searchHouseByType("阳光小区", "3", "3", "两室一厅", 7).single()
        val pic = ArrayUtil.stringToArray(stored.pics).single()
        assertTrue(pic.startsWith(picturesDir()) && File(pic).exists())
        assertEquals("1", ArrayUtil.stringToArray(stored.devices)[0])
        shadowOf(screen).receiveResult(open.intent, 11, null)
        // The grid reloads on result 11 and shows the new room, number 3.
        assertEquals(listOf("3"), grid(screen).map { it.number })
    }

    @Test
    fun editAndDeleteHouse() {
        house("阳光小区", "1", "1", "一室", "101")
        val extras = Bundle().apply {
            putSerializable("house", houses.searchHouseByType("阳光小区", "1", "1", "一室", 7)[0])
            putBoolean("isAdd", false)
        }
        // isAdd set to false opens the form in edit mode, filled from the serialized house.
        val edit = start(HouseActivity::class.java, extras)
        assertEquals("修改房间", text(edit, R.id.tv_head_title))
        assertEquals("阳光小区", text(edit, R.id.et_village))
        fill(edit, R.id.et_title, "新装修")
        tap(edit, R.id.tv_sure)
        assertEquals("是否确认修改房源信息?", confirmDialog())
        waitFor { edit.isFinishing }
        val stored = houses.searchHouseByType("阳光小区", "1", "1", "一室", 7).single()
        // single() shows that the edit changed the existing row in place.
        assertEquals("新装修", stored.title)

        val contracts = AppDatabase.getInstance(app).contractDao()
        contracts.insert(Contract().apply { houseId = stored.id })
        val delete = start(HouseActivity::class.java, extras)
        // Deleting is refused while any contract references the house, and tap returns that
        // refusal.
        assertEquals("该房源存在合同,请先删除合同信息", tap(delete, R.id.tv_head_sure))
        contracts.delete(contracts.searchByHouseId(stored.id)[0])
        tap(delete, R.id.tv_head_sure)
        assertEquals("是否确认删除房源信息?", confirmDialog())
        // Deleting already finishes the screen right after confirmation, so this check needs no
        // waiting, unlike the edit above.
        assertTrue(delete.isFinishing)
        assertEquals(11, shadowOf(delete).resultCode)
        // User 7 has no villages left once the only house is deleted.
        assertTrue(houses.searchAllVillage(7).isEmpty())
    }
}
