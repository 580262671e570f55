/*
 * Gson TypeToken for a nullable List of nullable VIDObjectModel.ObjectCountry.
 */
package com.cynelin.vivimass.activity

import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.model.VIDObjectModel

class ChangeVIDInfomationActivityListType : TypeToken<List<VIDObjectModel.ObjectCountry?>?>() {
}
