/*
 * Shows a form for one tenant contract and, depending on the mode passed in the starting intent,
 * adds, updates or deletes that contract through ContractDao. initData reads the Contract, the
 * house id and the mode from the intent extras and fills the form. The user edits the fields,
 * picks up to two ID-card photos and chooses values in pickers. On confirm, check() validates the
 * form and save() copies it back into the contract. save() then moves any new photos into app
 * storage, writes the row and closes the screen with result code 11. pathList holds every photo
 * path in the grid, and mSelectList holds the subset that came from the photo picker; the adapter
 * callbacks and onActivityResult keep the two in step.
 */
package com.lorvivan.com.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.scrb.baselib.util.CameraUtil
import com.scrb.baselib.util.DateFormatUtils
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.MyDialog
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder
import com.xuexiang.xui.widget.picker.widget.builder.TimePickerBuilder
import com.lorvivan.com.R
import com.lorvivan.com.adapter.ImageSelectGridAdapter
import com.lorvivan.com.base.ArrayUtil
import com.lorvivan.com.base.BaseActivity
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.Contract
import com.lorvivan.com.db.ContractDao
import com.lorvivan.com.db.House
import com.lorvivan.com.util.KeyboardPatch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContractActivity : BaseActivity() {
    private lateinit var contract: Contract
    /**
     * Stays null until the end of initData; save() calls it with ?. so nothing is written if
     * initData did not get that far.
     */
    var contractDao: ContractDao? = null
    private lateinit var house: House
    /**
     * Read from the intent extras and stamped onto the contract in save(), so the contract is tied
     * to the house it was opened from.
     */
    private var houseId: Int = 0
    /**
     * 0 adds, 1 updates and 2 deletes the contract; initData sets it and it picks the button
     * label, the confirm text and the DAO call in save().
     */
    private var mode: Int = 0
    private lateinit var picAdapter: ImageSelectGridAdapter
    /**
     * Ordered paths shown in the photo grid, both the ones stored with the contract and newly
     * picked ones; createFile replaces an entry in place with its copied path.
     */
    private val pathList: ArrayList<String?> = ArrayList()
    /**
     * Media returned by the photo picker; they are matched to pathList entries by compressPath.
     */
    private val mSelectList: ArrayList<LocalMedia> = ArrayList()

    private val types = arrayOf("押一付一", "押一付二", "押一付三", "押一付半年", "押一付一年", "其他")
    /**
     * Day-of-month choices, 1 to 31, for the rent-day picker (showSelector type 2).
     */
    private val times = arrayOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "10",
        "11",
        "12",
        "13",
        "14",
        "15",
        "16",
        "17",
        "18",
        "19",
        "20",
        "21",
        "22",
        "23",
        "24",
        "25",
        "26",
        "27",
        "28",
        "29",
        "30",
        "31"
    )
    private val peopleNums = arrayOf("1", "2", "3", "4", "5", "其他")
    private var type = "一室"

    override fun getLayoutID(): Int {
        return R.layout.activity_contract
    }

    override fun initView() {
        setTransparencyBar()
        setNavigationBarColorBlack()
        findViewById<TextView>(R.id.tv_head_title).text = "租客合同信息"
        findViewById<ImageView>(R.id.iv_head_back).setOnClickListener { finish() }
        // Each TextView opens a picker whose callback writes the chosen value straight back into
        // that view; save() later reads the views, not separate fields.
        findViewById<TextView>(R.id.tv_start_time).setOnClickListener { showDatePicker(0) }
        findViewById<TextView>(R.id.tv_last_time).setOnClickListener { showDatePicker(1) }
        findViewById<TextView>(R.id.tv_people_num).setOnClickListener { showSelector(0) }
        findViewById<TextView>(R.id.tv_type).setOnClickListener { showSelector(1) }
        findViewById<TextView>(R.id.tv_time).setOnClickListener { showSelector(2) }
        picAdapter =
            ImageSelectGridAdapter(this, object : ImageSelectGridAdapter.OnAddPicClickListener {
                override fun onAddPicClick() {
                    // Starts at the grid maximum of 2 and gains one for each picker item already
                    // in pathList, so count - pathList.size is 2 minus the stored paths. Example:
                    // one stored path plus one picked gives count 3 and size 2, so the picker
                    // allows 1, which is the picked item it is seeded with.
                    var count = 2
                    for (media in mSelectList) {
                        for (s in pathList) {
                            if (s == media.compressPath) {
                                count++
                                break
                            }
                        }
                    }
                    // The picker is seeded with mSelectList so earlier picks stay selected; its
                    // result comes back in onActivityResult under CHOOSE_REQUEST.
                    CameraUtil.getIdCardPicture(this@ContractActivity)
                        .selectionData(mSelectList)
                        .maxSelectNum(count - pathList.size)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                }

                override fun onDel(position: Int) {
                    var i = 0
                    for (media in mSelectList) {
                        // Drops the picker entry whose compressPath matches the deleted grid slot
                        // so a later picker launch no longer shows it selected; stored paths have
                        // no match and leave mSelectList alone. The break ends the loop right
                        // after removeAt, before the iterator is used again.
                        if (pathList[position] == media.compressPath) {
                            mSelectList.removeAt(i)
                            break
                        }
                        i++
                    }
                }
            })
        // Caps the grid at two photos, the same limit the count in onAddPicClick starts from.
        picAdapter.setSelectMax(2)
        findViewById<RecyclerView>(R.id.rv_pic).adapter = picAdapter
        findViewById<RecyclerView>(R.id.rv_pic).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        // Nothing is saved unless every required field passes check() and the user confirms the
        // dialog.
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (check()) {
                val text =
                    if (mode == 0) "添加" else if (mode == 1) "修改" else "删除"
                val msg =
                    if (mode == 0) "添加成功" else if (mode == 1) "修改成功" else "退租成功"
                val dialog: MyDialog =
                    MyDialog(this@ContractActivity, "是否确认" + text + "租客合同信息?")
                // Runs only when the user confirms; the loading view stays up until the save job
                // completes.
                dialog.setDialogListener {
                    showLoading("保存中")
                    // it is the job's exception, so the success toast appears only when the
                    // coroutine finished without throwing.
                    save().invokeOnCompletion {
                        hideLoading()
                        if (it == null) showToast(msg)
                    }
                }
                dialog.show()
            }
        }
    }


    override fun initData() {
        try {
            // A missing extras bundle or a missing or mistyped contract lands in the catch, which
            // closes the screen before any field is read.
            contract = intent.extras!!.getSerializable("contract") as Contract
            houseId = intent.extras!!.getInt("houseId")
        } catch (e: Exception) {
            showToast("未找到合同信息")
            e.printStackTrace()
            finish()
            return
        }
        // An unknown mode leaves mode at 0, so the screen behaves as an add.
        when (intent.extras!!.getInt("mode")) {
            0 -> {
                findViewById<TextView>(R.id.tv_sure).text = "添加租客合同信息"
                mode = 0
            }
            1 -> {
                findViewById<TextView>(R.id.tv_sure).text = "修改租客合同信息"
                mode = 1
            }
            2 -> {
                findViewById<TextView>(R.id.tv_sure).text = "退租"
                mode = 2
                findViewById<EditText>(R.id.et_name).isEnabled = false
                findViewById<EditText>(R.id.et_phone).isEnabled = false
                findViewById<EditText>(R.id.et_card).isEnabled = false
                // In mode 2 the grid gets a fresh adapter with empty callbacks and is disabled, so
                // the photos can be seen but not changed before the contract is deleted.
                picAdapter = ImageSelectGridAdapter(this, object : ImageSelectGridAdapter.OnAddPicClickListener {
                    override fun onAddPicClick() {
                    }

                    override fun onDel(position: Int) {
                    }
                })
                picAdapter.setEnabled(false)
                picAdapter.setSelectMax(2)
                findViewById<RecyclerView>(R.id.rv_pic).adapter = picAdapter
                findViewById<TextView>(R.id.tv_start_time).isEnabled = false
                findViewById<TextView>(R.id.tv_people_num).isEnabled = false
                findViewById<TextView>(R.id.tv_last_time).isEnabled = false
                findViewById<TextView>(R.id.tv_type).isEnabled = false
                findViewById<TextView>(R.id.tv_time).isEnabled = false
                findViewById<EditText>(R.id.et_rent).isEnabled = false
                findViewById<EditText>(R.id.et_deposit).isEnabled = false
                findViewById<EditText>(R.id.et_remarks).isEnabled = false
            }
        }
        // The stored photo list is serialized text; null, empty and an empty list all leave the
        // grid empty.
        if (contract.idCardPic != null) {
            if (contract.idCardPic!!.isNotEmpty() && contract.idCardPic != "" && contract.idCardPic != "[]") {
                pathList.addAll(ArrayUtil.stringToArray(contract.idCardPic!!)!!.toList())
                // The adapter gets pathList itself, so later changes to pathList change the list
                // the adapter was given.
                picAdapter.setSelectList(pathList)
                Log.i("xxxx",contract.idCardPic.toString())
            }
        }
        findViewById<EditText>(R.id.et_name).setText(contract.name)
        findViewById<EditText>(R.id.et_phone).setText(contract.phone)
        findViewById<EditText>(R.id.et_card).setText(contract.idCard)
        findViewById<TextView>(R.id.tv_people_num).text = contract.peopleNum
        findViewById<TextView>(R.id.tv_start_time).text = contract.startTime
        findViewById<TextView>(R.id.tv_last_time).text = contract.lastTime
        findViewById<TextView>(R.id.tv_type).text = contract.type
        findViewById<TextView>(R.id.tv_time).text = contract.time
        findViewById<EditText>(R.id.et_rent).setText(contract.rent)
        findViewById<EditText>(R.id.et_deposit).setText(contract.deposit)
        findViewById<EditText>(R.id.et_remarks).setText(contract.remarks)
        // Fetched last, after the form is filled; save() depends on it being set.
        contractDao = AppDatabase.getInstance(this).contractDao()
        KeyboardPatch(this, window.decorView)
    }


    /**
     * Refuses to delete the house while any contract still refers to its id; otherwise it deletes
     * after a confirm dialog and returns result 11.
     */
    private fun deleteContract() {
        val contractDao = AppDatabase.getInstance(this).contractDao()
        val houseDao = AppDatabase.getInstance(this).houseDao()
        val contracts: List<Contract> = contractDao.searchByHouseId(house.id)
        if (contracts.size > 0) {
            showToast("该房源存在合同,请先删除合同信息")
        } else {
            val dialog = MyDialog(this, "是否确认删除房源信息?")
            dialog.setDialogListener {
                houseDao.delete(house)
                setResult(11)
                finish()
            }
            dialog.show()
        }
    }


    /**
     * 保存合同
     */
    private fun save(): Job {
        // Every field is read from the views on the calling thread before the coroutine starts, so
        // later edits do not reach the saved row.
        contract.uId = SpUtils.getUserInfo(this).id
        contract.houseId = houseId
        contract.name = findViewById<EditText>(R.id.et_name).text.toString()
        contract.phone = findViewById<EditText>(R.id.et_phone).text.toString()
        contract.idCard = findViewById<EditText>(R.id.et_card).text.toString()
        contract.peopleNum = findViewById<TextView>(R.id.tv_people_num).text.toString()
        contract.startTime = findViewById<TextView>(R.id.tv_start_time).text.toString()
        contract.lastTime = findViewById<TextView>(R.id.tv_last_time).text.toString()
        contract.type = findViewById<TextView>(R.id.tv_type).text.toString()
        contract.time = findViewById<TextView>(R.id.tv_time).text.toString()
        contract.deposit = findViewById<EditText>(R.id.et_deposit).text.toString()
        contract.remarks = findViewById<EditText>(R.id.et_remarks).text.toString()
        contract.rent = findViewById<EditText>(R.id.et_rent).text.toString()
        // This only launches the write and returns its job. finish() runs inside the coroutine
        // after the row is stored.
        return GlobalScope.launch(Dispatchers.Main) {
            // App-private pictures directory; a path that already contains it is treated as a
            // photo stored before.
            val path =
                this@ContractActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path
            // Deletes the files of stored photos the user removed from the grid; this compares the
            // old saved list with the current pathList.
            if (contract.idCardPic != null) {
                if (contract.idCardPic != "" && contract.idCardPic != "[]") {
                    for (s in ArrayUtil.stringToArray(contract.idCardPic)!!) {
                        if (!pathList.contains(s)) {
                            File(s!!).delete()
                        }
                    }
                }
            }
            // i counts every entry, including skipped ones, so it always matches the pathList
            // position that createFile overwrites.
            var i = 0
            for (s in pathList) {
                // Example: a photo just picked from the gallery lies outside the app directory and
                // is copied in, while one saved earlier under it is left as it is.
                if (!s!!.contains(path)) {
                    createFile(s, i)
                }
                i++
            }
            // Serialized after the copies so the row stores the new app-directory paths.
            contract.idCardPic = ArrayUtil.arrayListToString(pathList)
            // The DAO call runs inside this coroutine on the main dispatcher, after the file work
            // has finished.
            if (mode == 0) contractDao?.insert(contract)
            else if (mode == 1) contractDao?.update(contract)
            else if (mode == 2) contractDao?.delete(contract)
            // Result code 11 tells the caller that the contract or house data changed.
            setResult(11)
            finish()
        }
    }

    /**
     * Copies one image into a fresh file named by a random UUID under HousePic in the app pictures
     * directory, on the IO dispatcher, and puts the new path into pathList at index.
     */
    private suspend fun createFile(filePath: String, index: Int) {
        withContext(Dispatchers.IO) {
            val dir =
                this@ContractActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (!dir!!.exists()) {
                dir.mkdir()
            }
            // The random UUID name means saving the same source twice gives two separate files
            // instead of overwriting.
            val file =
                File(dir.path + File.separator + "HousePic" + File.separator + UUID.randomUUID() + ".png")
            // The image is decoded and encoded again as PNG instead of copied byte for byte; PNG
            // compression ignores the quality argument of 100.
            val bitmap = BitmapFactory.decodeFile(filePath)
            try {
                file.parentFile!!.mkdirs()
                file.createNewFile()
                val fos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                // Only reached when the write succeeded; on an IOException the entry keeps its
                // source path and is saved as that.
                pathList.set(index, file.path)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first one that fails, showing one toast;
     * the ID card number and the photos are not required.
     */
    private fun check(): Boolean {
        if (findViewById<EditText>(R.id.et_name).text.toString() == "") {
            showToast("请填写姓名")
            return false
        }
        if (findViewById<EditText>(R.id.et_phone).text.toString() == "") {
            showToast("请填写手机号码")
            return false
        }
        // Picker fields also fail while they still show their placeholder text, not only when
        // empty.
        if (findViewById<TextView>(R.id.tv_people_num).text.toString() == "" ||
            findViewById<TextView>(R.id.tv_people_num).text.toString() == "点击选择") {
            showToast("请选择人数")
            return false
        }
        if (findViewById<TextView>(R.id.tv_start_time).text.toString() == "" ||
            findViewById<TextView>(R.id.tv_start_time).text.toString() == "点击选择") {
            showToast("请选择起租时间")
            return false
        }
        if (findViewById<TextView>(R.id.tv_last_time).text.toString() == "" ||
            findViewById<TextView>(R.id.tv_last_time).text.toString() == "点击选择") {
            showToast("请选择到期时间")
            return false
        }
        if (findViewById<TextView>(R.id.tv_type).text.toString() == "" ||
            findViewById<TextView>(R.id.tv_type).text.toString() == "点击选择") {
            showToast("请选择收租周期")
            return false
        }
        if (findViewById<TextView>(R.id.tv_time).text.toString() == "" ||
            findViewById<TextView>(R.id.tv_time).text.toString() == "点击选择") {
            showToast("请选择收租日")
            return false
        }
        if (findViewById<EditText>(R.id.et_rent).text.toString() == "") {
            showToast("请填写租金")
            return false
        }
        if (findViewById<EditText>(R.id.et_deposit).text.toString() == "") {
            showToast("请填写押金")
            return false
        }
        // Remarks are required as well, so a contract cannot be saved with an empty remarks field.
        if (findViewById<EditText>(R.id.et_remarks).text.toString() == "") {
            showToast("请填写备注")
            return false
        }
        return true
    }

    /**
     * 日期选择框
     *
     */
    private fun showDatePicker(type: Int) {
        // type 0 fills the start date, and any other value fills the end date.
        val pvTime = TimePickerBuilder(this) { date, v ->
            if (type == 0) {
                findViewById<TextView>(R.id.tv_start_time)
                    .text = DateFormatUtils.date2String(date)
            } else {
                findViewById<TextView>(R.id.tv_last_time)
                    .text = DateFormatUtils.date2String(date)
            }
        }.setTitleText("日期选择").build()
        pvTime.show()
    }

    /**
     *选择器对话框
     */
    private fun showSelector(type: Int) {
        // The callback reads options when the user confirms. By then the when in setTitleText
        // has pointed it at the array for this type, and setPicker uses that same array.
        var options = types
        var pickerOptions = OptionsPickerBuilder(this) { v, options1, options2, options3 -> //返回的分别是三个级别的选中位置
            when (type) {
                0 -> {
                    findViewById<TextView>(R.id.tv_people_num).text = options[options1]
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_type).text = options[options1]
                }
                2 -> {
                    findViewById<TextView>(R.id.tv_time).text = options[options1]
                }
            }
            false
        }
            .setTitleText(
                when (type) {
                    0 -> {
                        options = peopleNums
                        "入住人数"
                    }
                    1 -> {
                        options = types
                        "收租周期"
                    }
                    2 -> {
                        options = times
                        "收租日期"
                    }
                    else -> {
                        ""
                    }
                }
            ).setSelectOptions(if (type == 1) 2 else 0)
            .build<Any>()
        // options now points at the array chosen in setTitleText above, so the list shown and the
        // array the callback indexes are the same.
        pickerOptions.setPicker(options)
        pickerOptions.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns another result code and changes nothing.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // The picker was seeded with mSelectList, so its result is the full selection
                    // and replaces the old one, in pathList too.
                    pathList.removeAll(mSelectList.map { it.compressPath })
                    mSelectList.clear()
                    mSelectList.addAll(PictureSelector.obtainMultipleResult(data))
                    for (media in mSelectList) {
                        // The contains check keeps a path from being listed twice.
                        if (!pathList.contains(media.compressPath)) pathList.add(media.compressPath)
                    }
                    // Refreshes the grid with the merged list, stored paths first and then the
                    // newly picked ones.
                    picAdapter.update(pathList)

                }
            }
        }
    }


}
