/*
 * Gson type token for a nullable list of nullable ObjectResultDsMcId items.
 */
package com.cynelin.vivimass.activity

import com.google.gson.reflect.TypeToken

class ObjectResultDsMcIdListType : TypeToken<List<GiaoDienThanhToanYteGdDvc.ObjectResultDsMcId?>?>()
