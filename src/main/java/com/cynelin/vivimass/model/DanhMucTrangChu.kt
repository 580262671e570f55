/*
 * Holds three models: danhmucEntity has _vi and _en variants of its title and image, a pos and a
 * list of baivietEntiy records, and ObjectLayDanhMucTrangChu is an offset/limit query object. The
 * toString of each of these two renders the object as JSON through Gson reflection, including
 * nested records.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson

class DanhMucTrangChu {

    /**
     * Declared inner, so every instance must be created through an enclosing DanhMucTrangChu
     * instance.
     */
    inner class danhmucEntity
    {

        var id :String ?= null
        var title_vi:String ?= null
        var title_en:String ?= null
        var img_vi:String ?= null
        var img_en:String ?= null
        var pos :Int  = 0
        var langId :Int = 0
        var listDoccument  :List<baivietEntiy>?= null
        override fun toString(): String {
            return Gson().toJson(this)
        }
    }

    inner class baivietEntiy
    {
        var id  :String?= null
        var user :String?= null
        var title_vi:String ?= null
        var img_vi:String ?= null
        var shortContent_vi:String ?= null
        var content_vi:String ?= null
        var title_en:String ?= null
        var img_en:String ?= null
        var shortContent_en:String ?= null
        var content_en:String ?= null
        var timeCreate  :Long = 0
        var timeEdit:Long = 0
        var listCheckbox :String?= null
        var listCat :String ?= null
        var pos:Int  = 0

    }


    class ObjectLayDanhMucTrangChu
    {
        var offset :Int = 0
        // The default page is the first 12 items, starting at offset 0.
        var limit :Int = 12
         var id :String = "1541494373838is4v3"
        var langId :String="1"

        override fun toString(): String {
            return Gson().toJson(this)
        }
    }


}
