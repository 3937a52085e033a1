/*
 * Drives the rental-contract screens end to end under Robolectric against the real database:
 * adding a contract to a room from the room grid, editing one, and ending a tenancy. Before each
 * test user 7 is signed in and one room is inserted, and after each test the database is closed.
 * One screen leads to the next by reading the intent the earlier screen started for result and
 * building the next activity from it. Result code 11 is then fed back so the earlier screen
 * reloads. The contract screen's mode extra (0, 1 or 2) selects add, edit or end, and the tests
 * confirm it through the save button's label.
 */
package com.lorvivan.com

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvivan.com.activity.ContractActivity
import com.lorvivan.com.activity.HouseActivity
import com.lorvivan.com.activity.HouseContractActivity
import com.lorvivan.com.base.ArrayUtil
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.Contract
import com.lorvivan.com.db.House
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContractTest {
    /**
     * Declared as a getter, so each access goes through whatever AppDatabase.getInstance returns
     * at that moment.
     */
    private val contracts get() = AppDatabase.getInstance(app).contractDao()
    private lateinit var room: House

    @Before
    fun roomOfSignedInUser() {
        signIn(7)
        house("阳光小区", "1", "1", "一室", "101")
        // single() fails unless exactly one room matches, and setup inserts only room 101 for user
        // 7.
        room = AppDatabase.getInstance(app).houseDao().searchHouseByType("阳光小区", "1", "1", "一室", 7).single()
    }

    @After
    fun close() = closeDatabase()

    /**
     * Inserts a complete contract straight through the DAO for tests that begin with an existing
     * tenancy. Its photo list holds one path, which is why endTenancy expects one picture.
     */
    private fun signContract() = contracts.insert(Contract().apply {
        houseId = room.id
        uId = 7
        name = "张三"
        phone = "13900000000"
        idCard = "110101199001011234"
        peopleNum = "2"
        startTime = "2026-01-01"
        lastTime = "2026-12-31"
        type = "押一付一"
        time = "5"
        rent = "1500"
        deposit = "3000"
        remarks = "无"
        idCardPic = ArrayUtil.arrayListToString(listOf(picturesDir() + "card.png"))
    })

    /**
     * Opens the room's contract list with the room and the rent or check-out flag, the same extras
     * the room grid sends.
     */
    private fun roomScreen(isRent: Boolean) = start(HouseContractActivity::class.java,
        Bundle().apply { putSerializable("house", room); putBoolean("isRent", isRent) })

    /** The contract screen that the room screen asked for, in the given mode. */
    private fun opened(from: Activity, mode: Int): Pair<Intent, ContractActivity> {
        // nextStartedActivityForResult removes the request it returns, so each started screen is
        // seen only once.
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(mode, request.intent.getIntExtra("mode", -1))
        assertEquals(room.id, request.intent.getIntExtra("houseId", -1))
        // Builds and sets up the contract screen from the exact intent the room screen sent, so
        // its extras arrive unchanged. That intent is returned as well so the result can be routed
        // back with it.
        return request.intent to Robolectric.buildActivity(ContractActivity::class.java, request.intent).setup().get()
    }

    private fun choose(screen: Activity, id: Int, index: Int) {
        tap(screen, id)
        // Picks the row at index from the list dialog the tap opened; in addContractToRoom, people
        // index 1 is stored as 2 and collection-day index 4 is stored as 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    private fun date(screen: Activity, id: Int, month: Int, day: Int) {
        tap(screen, id)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based as in DatePickerDialog, so month 0 with day 1 and month 11 with
        // day 31 give the first and last days of the year.
        picker.updateDate(2026, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper lets the picker's date callback update the field before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save(screen: ContractActivity, question: String) {
        tap(screen, R.id.tv_sure)
        assertEquals(question, confirmDialog())
        // Finishing happens after the confirmation rather than inside the tap, so waitFor polls
        // for it; 11 is the result code the room screen reloads on.
        waitFor { screen.isFinishing }
        assertEquals(11, shadowOf(screen).resultCode)
    }

    /**
     * The !! makes the test fail if the list has no adapter.
     */
    private fun count(screen: Activity, list: Int) = screen.findViewById<RecyclerView>(list).adapter!!.itemCount

    @Test
    fun addContractToRoom() {
        val rooms = rooms(true)
        item(rooms, R.id.rv_room, 0).performClick()
        val open = shadowOf(rooms).nextStartedActivityForResult
        val contractsOfRoom = Robolectric.buildActivity(HouseContractActivity::class.java, open.intent).setup().get()
        assertTrue(text(contractsOfRoom, R.id.tv_house).contains("101号"))
        tap(contractsOfRoom, R.id.tv_add)
        val (intent, add) = opened(contractsOfRoom, 0)
        assertEquals("添加租客合同信息", text(add, R.id.tv_sure))
        val steps = listOf<Pair<String, () -> Unit>>(
            "请填写姓名" to { fill(add, R.id.et_name, "张三") },
            "请填写手机号码" to { fill(add, R.id.et_phone, "13900000000") },
            "请选择人数" to { choose(add, R.id.tv_people_num, 1) },
            "请选择起租时间" to { date(add, R.id.tv_start_time, 0, 1) },
            "请选择到期时间" to { date(add, R.id.tv_last_time, 11, 31) },
            "请选择收租周期" to { choose(add, R.id.tv_type, 0) },
            "请选择收租日" to { choose(add, R.id.tv_time, 4) },
            "请填写租金" to { fill(add, R.id.et_rent, "1500") },
            "请填写押金" to { fill(add, R.id.et_deposit, "3000") },
            "请填写备注" to { fill(add, R.id.et_remarks, "无") })
        // Each tap on save has to report the first field that is still missing, and then that step
        // fills it, so the list order follows the screen's validation order.
        for ((message, answer) in steps) {
            assertEquals(message, tap(add, R.id.tv_sure))
            answer()
        }
        // The first picture slot opens the picker under request code 188, and the picker is
        // answered with one file.
        item(add, R.id.rv_pic, 0).findViewById<View>(R.id.iv_pic).performClick()
        answerPicker(add, 188, picked("front.png"))
        Thread.sleep(800) // the picker ignores a tap within 800 ms of the last
        item(add, R.id.rv_pic, 1).findViewById<View>(R.id.iv_pic).performClick()
        // front.png deselected in the picker, two others picked
        answerPicker(add, 188, picked("back.png"), picked("side.png"))
        // The count is two, not three, because the second answer becomes the whole new selection.
        assertEquals(2, count(add, R.id.rv_pic))
        save(add, "是否确认添加租客合同信息?")

        // single() also proves that saving inserted exactly one row.
        val row = contracts.searchByHouseId(room.id).single()
        assertEquals(listOf("2", "2026-01-01", "2026-12-31", "押一付一", "5"),
            listOf(row.peopleNum, row.startTime, row.lastTime, row.type, row.time))
        val photos = ArrayUtil.stringToArray(row.idCardPic)
        assertEquals(2, photos.size)
        // Every stored photo path has to lie under the pictures directory, and the file has to
        // exist there.
        assertTrue(photos.all { it.startsWith(picturesDir()) && File(it).exists() })
        // Passing result 11 back makes the contract list reload and pass 11 on; the room grid's
        // own reload then marks the room as having a contract.
        shadowOf(contractsOfRoom).receiveResult(intent, 11, null)
        assertEquals(1, count(contractsOfRoom, R.id.rv_contract))
        assertEquals(11, shadowOf(contractsOfRoom).resultCode)
        shadowOf(rooms).receiveResult(open.intent, 11, null)
        assertTrue(grid(rooms).single().isHasContract)

        tap(contractsOfRoom, R.id.tv_head_sure)
        val edit = shadowOf(contractsOfRoom).nextStartedActivityForResult.intent
        assertEquals(HouseActivity::class.java.name, edit.component!!.className)
        // The extra defaults to true in this read, so false shows the header action opened the
        // house form in edit mode.
        assertFalse(edit.getBooleanExtra("isAdd", true))
    }

    @Test
    fun editContract() {
        signContract()
        val contractsOfRoom = roomScreen(true)
        // In rent mode, tapping the contract row opens it in mode 1 with the form already filled
        // from the stored contract.
        item(contractsOfRoom, R.id.rv_contract, 0).performClick()
        val (_, edit) = opened(contractsOfRoom, 1)
        assertEquals("修改租客合同信息", text(edit, R.id.tv_sure))
        assertEquals("张三", text(edit, R.id.et_name))
        fill(edit, R.id.et_rent, "1800")
        save(edit, "是否确认修改租客合同信息?")
        // The same single row now holds 1800 instead of 1500, so editing updates the row rather
        // than inserting a new one.
        assertEquals("1800", contracts.searchByHouseId(room.id).single().rent)
    }

    @Test
    fun endTenancy() {
        signContract()
        val contractsOfRoom = roomScreen(false)
        // Check-out mode hides the add action, so only existing contracts can be ended.
        assertEquals(View.GONE, contractsOfRoom.findViewById<View>(R.id.tv_add).visibility)
        item(contractsOfRoom, R.id.rv_contract, 0).performClick()
        val (_, end) = opened(contractsOfRoom, 2)
        assertEquals("退租", text(end, R.id.tv_sure))
        // In end mode the fields are disabled, and the one photo from signContract is still
        // listed.
        assertFalse(end.findViewById<View>(R.id.et_name).isEnabled)
        assertFalse(end.findViewById<View>(R.id.tv_start_time).isEnabled)
        assertEquals(1, count(end, R.id.rv_pic))
        save(end, "是否确认删除租客合同信息?")
        // Ending the tenancy deletes the contract row, and a freshly opened room grid then shows
        // the room as free.
        assertTrue(contracts.searchByHouseId(room.id).isEmpty())
        assertFalse(grid(rooms(false)).single().isHasContract)
    }
}
