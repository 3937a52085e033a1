/*
 * Creates or edits a house record. initData reads a House from the intent extras, fills the form,
 * the type grid and the device grid, and sets add or edit mode from the "isAdd" extra. The picture
 * grid is driven by pathList, which holds both stored file paths and the compressed paths of media
 * chosen in the picker; the picker's media are also kept in mSelectList so a new pick replaces
 * only them. Confirming runs check, then a dialog, then save, whose coroutine tidies and copies
 * the pictures, stores the house through houseDao and finishes with result 11. Deleting is refused
 * while any contract references the house.
 */
package com.lorvivan.com.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.scrb.baselib.util.CameraUtil
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.MyDialog
import com.lorvivan.com.R
import com.lorvivan.com.adapter.DeviceAdapter
import com.lorvivan.com.adapter.ImageSelectGridAdapter
import com.lorvivan.com.base.ArrayUtil
import com.lorvivan.com.base.BaseActivity
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.com.db.House
import com.lorvivan.com.db.HouseDao
import com.lorvivan.com.entity.Device
import com.lorvivan.com.entity.DeviceData

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("NotifyDataSetChanged")
class HouseActivity : BaseActivity() {
    /**
     * Assigned in initData; if that fails the activity finishes before any handler can read it.
     */
    private lateinit var house: House
    /**
     * Set at the end of initData and null before that; save calls it with ?. so the write is
     * skipped if it is still null.
     */
    var houseDao: HouseDao? = null
    /**
     * 0 means add and 1 means edit, set from the "isAdd" extra; it picks the dialog wording and
     * whether save inserts or updates.
     */
    private var mode: Int = 0
    private var picAdapter: ImageSelectGridAdapter? = null
    /**
     * Paths shown in the picture grid, in display order; save may replace entries in place with
     * copies under the app's picture folder.
     */
    private val pathList = ArrayList<String>()
    /**
     * The picker's current selection, handed back through selectionData so the picker opens with
     * those items already checked.
     */
    private val mSelectList = ArrayList<LocalMedia>()
    private val deviceAdapter = DeviceAdapter()
    /**
     * One "0"/"1" flag string per deviceList entry, matched by index; it is parsed from
     * house.devices or filled with "0" for a house that has none.
     */
    private var devices: Array<String>? = null
    private val deviceList = ArrayList<Device>()
    private var types =
        arrayOf(
            "一室",
            "两室",
            "一室一厅",
            "两室一厅",
            "三室一厅",
            "四室一厅",
            "其他"
        )
    /**
     * The default equals the first entry of types; TypeAdapter reads it to check an item and
     * writes it when an item is clicked.
     */
    private var type: String = "一室"

    override fun initView() {
        setTransparencyBar()
        setNavigationBarColorBlack()
        findViewById<ImageView>(R.id.iv_head_back).setOnClickListener { finish() }
        // The header action is the delete button, which initData makes visible with the text "删除"
        // only in edit mode.
        findViewById<TextView>(R.id.tv_head_sure).setOnClickListener { deleteHouse() }
        findViewById<RecyclerView>(R.id.rv_type).layoutManager =
            StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        picAdapter = ImageSelectGridAdapter(
            this, object : ImageSelectGridAdapter.OnAddPicClickListener {
                override fun onAddPicClick() {
                    // Selected media that are still shown don't count against the limit
                    var count = 9
                    mSelectList.forEach {
                        for (path in pathList) {
                            if (path == it.compressPath) {
                                count++
                                break
                            }
                        }
                    }
                    // Example: 3 stored pictures plus 2 picked ones still shown gives count 11 and
                    // pathList.size 5, so the picker allows 6; its 2 preselected items count
                    // toward that, so the grid total stays at 9.
                    CameraUtil.getPictureSelector(this@HouseActivity).selectionData(mSelectList)
                        .maxSelectNum(count - pathList.size)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                }

                // Only mSelectList is changed here; a stored picture has no matching media, so
                // nothing is removed. The index j is used for removeAt, and the loop breaks right
                // after it.
                override fun onDel(position: Int) {
                    var j = 0
                    for (media in mSelectList) {
                        if (pathList[position] == media.compressPath) {
                            mSelectList.removeAt(j)
                            break
                        }
                        j++
                    }
                }

            }
        )
        findViewById<RecyclerView>(R.id.rv_pic).adapter = picAdapter
        findViewById<RecyclerView>(R.id.rv_pic).layoutManager =
            StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rv_device).adapter = deviceAdapter
        findViewById<RecyclerView>(R.id.rv_device).layoutManager =
            StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL)
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Validation runs before the dialog, so an incomplete form never reaches save.
            if (check()) {
                val text = if (mode == 0) "添加" else "修改"
                val msg = if (mode == 0) "添加成功" else "修改成功"
                MyDialog(this, "是否确认" + text + "房源信息?").apply {
                    setDialogListener {
                        showLoading("保存中...")
                        // The loading indicator stays and the toast waits until the house is written.
                        save().invokeOnCompletion {
                            hideLoading()
                            if (it == null) showToast(msg)
                        }
                    }
                    show()
                }
            }
        }
    }

    /**
     * The contract lookup runs straight away on the click, and the house is deleted only after the
     * user confirms in the dialog.
     */
    private fun deleteHouse() {
        val contractDao = AppDatabase.getInstance(this).contractDao()
        val houseDao = AppDatabase.getInstance(this).houseDao()
        val contracts = contractDao.searchByHouseId(house.id)
        if (contracts.size > 0) {
            showToast("该房源存在合同,请先删除合同信息")
            return
        }
        MyDialog(this, "是否确认删除房源信息?").apply {
            setDialogListener {
                houseDao.delete(house)
                // Same result code that save sets, so the caller gets one code for a deletion or a
                // save.
                setResult(11)
                finish()
            }
            show()
        }
    }

    /**
     * Form fields are copied into house before the coroutine starts, and the returned Job lets the
     * caller react when the write has finished.
     */
    private fun save(): Job {
        house.uId = SpUtils.getUserInfo(this).id
        house.village = findViewById<EditText>(R.id.et_village).text?.toString()
        house.building = findViewById<EditText>(R.id.et_building).text?.toString()
        house.layer = findViewById<EditText>(R.id.et_layer).text?.toString()
        house.number = findViewById<EditText>(R.id.et_num).text?.toString()
        house.area = findViewById<EditText>(R.id.et_area).text?.toString()
        house.title = findViewById<EditText>(R.id.et_title).text?.toString()
        house.remarks = findViewById<EditText>(R.id.et_remarks).text?.toString()
        house.type = type
        house.phone = findViewById<EditText>(R.id.et_phone).text?.toString()
        // Runs on the Main dispatcher; only createFile switches to IO, so the file deletes and the
        // DAO call run on Main.
        return GlobalScope.launch(Dispatchers.Main) {
            val prePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path
            // Skipped when pics is null, empty or "[]", as there are no older files to compare
            // against.
            if (null != house.pics && house.pics != "" && house.pics != "[]") {
                val oldArray = ArrayUtil.stringToArray(house.pics!!)!!
                // A previously stored file whose path is no longer in pathList was removed by the
                // user, so its file is deleted.
                oldArray.forEach { path ->
                    val newPath = pathList.firstOrNull { it == path }
                    if (newPath == null)
                        File(path).delete()
                }
            }
            // Paths outside the app's picture folder are copied in one at a time. For example,
            // ["<pics>/HousePic/a.png", "/sdcard/x.jpg"] keeps the first entry and replaces the
            // second with a new PNG path.
            pathList.forEachIndexed { i, s ->
                if (!s.contains(prePath))
                    createFile(s, i)
            }
            house.pics = ArrayUtil.arrayListToString(pathList)
            // Adapter flags are copied into devices by position, so devices must have at least as
            // many slots as the adapter has items.
            var index = 0
            deviceAdapter.data.forEach {
                devices?.set(index, it.flag)
                index++
            }
            // Serialised only after the loop, so the stored string holds the flags as they are at
            // save time.
            house.devices = ArrayUtil.arrayToString(devices!!)
            if (mode == 1)
                houseDao?.update(house)
            else
                houseDao?.insert(house)
            setResult(11)
            finish()
        }
    }

    /**
     * Decodes the picture and rewrites it as a quality-100 PNG under HousePic with a random UUID
     * name. pathList[i] changes only if writing succeeds; on an IOException the original path
     * stays.
     */
    private suspend fun createFile(filePath: String, i: Int) {
        withContext(Dispatchers.IO) {
            val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            if (!path.exists())
                path.mkdir()
            val photo =
                File(path.path + File.separator + "HousePic" + File.separator + UUID.randomUUID() + ".png")
            val bm = BitmapFactory.decodeFile(filePath)
            try {
                // The root folder is created above, and this creates the HousePic subfolder under
                // it.
                photo.parentFile!!.mkdirs()
                photo.createNewFile()
                val fos = FileOutputStream(photo)
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                pathList[i] = photo.path
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        try {
            // A missing extras bundle or a value of the wrong type lands in the catch; return
            // stops the rest of setup from reading the uninitialised house.
            house = intent.extras!!.getSerializable("house") as House
        } catch (e: Exception) {
            showToast("未找到房屋信息")
            e.printStackTrace()
            finish()
            return
        }
        val isAdd = intent.extras!!.getBoolean("isAdd")
        if (isAdd) {
            findViewById<TextView>(R.id.tv_head_title).text = "创建房间"
            findViewById<TextView>(R.id.tv_sure).text = "确定添加房源信息"
            mode = 0
        } else {
            findViewById<TextView>(R.id.tv_head_title).text = "修改房间"
            findViewById<TextView>(R.id.tv_sure).text = "确定修改房源信息"
            findViewById<TextView>(R.id.tv_head_sure).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_head_sure).text = "删除"
            mode = 1
            // Restored before TypeAdapter is built, so its init checks the stored type.
            house.type?.let { type = it }
            house.pics?.let {
                // Stored pictures go only into pathList and never into mSelectList, so picker
                // results don't replace them.
                pathList.addAll(ArrayUtil.stringToArray(it)!!)
                picAdapter!!.setSelectList(pathList)
                Log.i("xxxx", house.pics.toString())
            }
        }

        findViewById<RecyclerView>(R.id.rv_type).adapter = TypeAdapter(types)
        // The flags below are applied by index to what deviceList holds after this call.
        DeviceData.getData(deviceList)
        findViewById<EditText>(R.id.et_village).setText(house.village)
        findViewById<EditText>(R.id.et_building).setText(house.building)
        findViewById<EditText>(R.id.et_layer).setText(house.layer)
        findViewById<EditText>(R.id.et_num).setText(house.number)
        findViewById<EditText>(R.id.et_area).setText(house.area)
        findViewById<EditText>(R.id.et_title).setText(house.title)
        findViewById<EditText>(R.id.et_phone).setText(house.phone)
        findViewById<EditText>(R.id.et_remarks).setText(house.remarks)
        // The stored string is indexed for every deviceList entry, so it must be at least as long
        // as the list.
        house.devices?.let {
            devices = ArrayUtil.stringToArray(it)
            for (i in deviceList.indices) {
                deviceList[i].flag = devices!![i]
            }
        } ?: run {
            devices = Array(deviceList.size) { "0" }
        }
        deviceAdapter.setList(deviceList)
        houseDao = AppDatabase.getInstance(this).houseDao()
    }

    /**
     * Checks are made in order, and the first failure shows a toast and returns false. Remarks may
     * be empty, but at least one picture and one device flagged "1" are required.
     */
    private fun check(): Boolean {
        if (pathList.isEmpty()) {
            showToast("请上传房间图片")
            return false
        }
        if (findViewById<EditText>(R.id.et_village).text.toString().isEmpty()) {
            showToast("请填写小区信息")
            return false
        }
        if (findViewById<EditText>(R.id.et_building).text.toString().isEmpty()) {
            showToast("请填写楼栋信息")
            return false
        }
        if (findViewById<EditText>(R.id.et_layer).text.toString().isEmpty()) {
            showToast("请填写层数信息")
            return false
        }
        if (findViewById<EditText>(R.id.et_num).text.toString().isEmpty()) {
            showToast("请填写门牌号信息")
            return false
        }
        if (findViewById<EditText>(R.id.et_area).text.toString().isEmpty()) {
            showToast("请填写面积信息")
            return false
        }
        if (findViewById<EditText>(R.id.et_title).text.toString().isEmpty()) {
            showToast("请填写标题")
            return false
        }
        if (findViewById<EditText>(R.id.et_phone).text.toString().isEmpty()) {
            showToast("请填写联系电话")
            return false
        }
        if (type.isEmpty()) {
            showToast("请选择房屋类型")
            return false
        }
        var count = 0
        // Counts entries of deviceList, the same list that was given to deviceAdapter.
        for (d in deviceList) {
            if (d.flag == "1")
                count++
        }
        if (count == 0) {
            showToast("请添加房屋配置设施")
            return false
        }
        return true
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves both lists unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // The picker returns the whole selection, so mSelectList and its paths in
                    // pathList are replaced. Stored pictures stay.
                    pathList.removeAll(mSelectList.map { it.compressPath })
                    mSelectList.clear()
                    mSelectList.addAll(PictureSelector.obtainMultipleResult(data))
                    mSelectList.forEach {
                        // Skips paths already shown, so a repeated pick doesn't appear twice.
                        if (!pathList.contains(it.compressPath)) {
                            pathList.add(it.compressPath)
                        }
                    }
                    picAdapter!!.update(pathList)
                }
            }
        }
    }

    override fun getLayoutID(): Int {
        return R.layout.activity_house
    }

    /**
     * A single-choice grid of house types: shows holds the checked state per index. data only sets
     * the size and the first match, while binding reads types.
     */
    inner class TypeAdapter(data: Array<String>) :
        RecyclerView.Adapter<TypeHolder>() {
        var shows = BooleanArray(data.size)

        /**
         * Checks the entry equal to type. If none matches, nothing is checked, but type keeps its
         * value and still passes check.
         */
        init {
            shows.fill(false)
            if (!TextUtils.isEmpty(type)) {
                for (i in data.indices) {
                    if (data[i] == type) {
                        shows[i] = true
                        break
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_info_type, parent, false)
            return TypeHolder(itemView)
        }

        override fun onBindViewHolder(holder: TypeHolder, position: Int) {
            holder.item.text = types[position]
            holder.item.isChecked = shows[position]
            // Unchecks every item, checks the clicked one, stores its text in type and redraws the
            // whole grid.
            holder.item.setOnClickListener {
                shows.fill(false)
                shows[position] = true
                type = types[position]
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return types.size
        }
    }

    inner class TypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root of item_info_type must be a CheckedTextView, or this cast throws.
         */
        var item = itemView as CheckedTextView
    }
}
