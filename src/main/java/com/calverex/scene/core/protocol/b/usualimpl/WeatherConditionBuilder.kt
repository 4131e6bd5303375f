/*
 * Builds a weather-based scene condition from fields set through the constructor or chained
 * setters, and returns it from build as a ConditionBase. The expression comes from an explicit
 * Rule if one was set. Otherwise it is a ValueRule or EnumRule, chosen by looking up the weather
 * type string. Extra info is used as supplied, or derived from the temperature, wind or general
 * extra classes. setCondType and setExtraInfo return the builder under a caller-chosen type, so
 * calls chain through IConditionBuilder.
 */
package com.calverex.scene.core.protocol.b.usualimpl

import com.calverex.scene.core.bean.ConditionBase
import com.calverex.scene.core.enumerate.CondType
import com.calverex.scene.core.protocol.b.IConditionBuilder
import com.calverex.scene.core.protocol.expr.Rule
import com.calverex.scene.core.protocol.expr.usualimpl.EnumRule
import com.calverex.scene.core.protocol.expr.usualimpl.ValueRule
import com.calverex.scene.core.protocol.extra.usualimpl.weather.GeneralExtra
import com.calverex.scene.core.protocol.extra.usualimpl.weather.TempExtra
import com.calverex.scene.core.protocol.extra.usualimpl.weather.WindSpeedExtra
import com.calverex.smart.scene.model.constant.WeatherType

class WeatherConditionBuilder : IConditionBuilder {

    private var entityId = ""

    /**
     * Starts at the companion's default entity type, so a builder made with the empty constructor
     * still carries one.
     */
    private var entityType = DEFAULT.entityType

    private var entityName = ""

    private var weatherType = ""

    private var originTempUnit: String? = null

    private var operator: String? = null

    private var chooseValue: Any? = null

    private var condType = CondType.EXPR_MATCH

    private var rule: Rule? = null

    private var tempUnit: String? = null

    private var windSpeedUnit: String? = null

    private var dpScale: Int? = null

    private var convertTemp: Map<String, Int>? = null

    private var extraInfo: Map<String, Any>? = null

    constructor()

    /**
     * The operator may be passed as null; build then falls back to "==" for value-type weather.
     */
    constructor(
        cityId: String,
        cityName: String,
        entityType: Int,
        weatherType: WeatherType,
        operator: String? = "==",
        chooseValue: Any
    ) {
        entityId = cityId
        entityName = cityName
        this.entityType = entityType
        this.weatherType = weatherType.type
        this.operator = operator
        this.chooseValue = chooseValue
    }

    /**
     * No field is required: an unrecognised weatherType yields a null expression and, unless extra
     * info was set, null extra info.
     */
    override fun build(): Any {
        val conditionBase = ConditionBase()
        conditionBase.entityId = entityId
        conditionBase.entityType = entityType
        conditionBase.entitySubIds = weatherType

        val currentType = WeatherType.getByType(weatherType)
        // An explicit rule takes precedence over operator and chooseValue. Otherwise, value-type
        // weather needs chooseValue to be an Int and other known types need a String, because
        // these casts throw on anything else.
        conditionBase.expr = rule?.let { arrayListOf(rule!!.expr) }
            ?: if (currentType == null) {
                null
            } else if (currentType in WeatherType.valueTypeArray) {
                arrayListOf(
                    ValueRule.newInstance(
                        weatherType,
                        operator ?: "==",
                        (chooseValue as Int)
                    ).expr
                )
            } else {
                arrayListOf(EnumRule.newInstance(weatherType, chooseValue as String).expr)
            }
        conditionBase.condType = condType.type
        // Supplied extra info is used only when it is non-empty; an empty map is replaced by the
        // one derived from the weather type.
        conditionBase.extraInfo =
            if (extraInfo == null || extraInfo?.isNullOrEmpty() == true) {
                when (currentType) {
                    WeatherType.WEATHER_TYPE_TEMP -> {
                        // A missing temperature unit or conversion map becomes an empty string or
                        // an empty map, while the original unit and scale pass through as possibly
                        // null.
                        TempExtra(
                            tempUnit ?: "", convertTemp ?: mutableMapOf(), originTempUnit, dpScale, entityName
                        ).extra
                    }
                    WeatherType.WEATHER_TYPE_WIND -> {
                        WindSpeedExtra(entityName, windSpeedUnit ?: "").extra
                    }
                    null -> null
                    else -> GeneralExtra(entityName).extra
                }
            } else {
                extraInfo
            }
        return conditionBase
    }

    override fun <T : IConditionBuilder> setExtraInfo(extraInfo: Map<String, Any>?): T {
        this.extraInfo = extraInfo
        // The cast is unchecked; T is whatever the caller expects, which must be this builder or
        // one of its supertypes.
        return this as T
    }

    fun setCityId(cityId: String) = apply { this.entityId = cityId }

    fun setCityName(cityName: String) = apply { this.entityName = cityName }

    fun setDpScale(dpScale: Int) = apply { this.dpScale = dpScale }

    fun originTempUnit(originTempUnit: String) = apply { this.originTempUnit = originTempUnit }

    /**
     * The string must match a WeatherType type value for build to find the weather type; otherwise
     * no rule and no derived extra info are produced.
     */
    fun setWeatherType(weatherType: String) = apply { this.weatherType = weatherType }

    fun setTempUnit(tempUnit: String) = apply { this.tempUnit = tempUnit }

    fun setWindSpeedUnit(windSpeedUnit: String) = apply { this.windSpeedUnit = windSpeedUnit }

    fun setConvertTemp(convertTemp: Map<String, Int>) = apply { this.convertTemp = convertTemp }

    override fun <T : IConditionBuilder> setCondType(condType: CondType): T {
         this.condType = condType
        return this as T
    }

    fun setRule(rule: Rule) = apply { this.rule = rule }

    /**
     * Holds default key names and the default entity type; only entityType is read in this class.
     */
    companion object DEFAULT {
        const val entityId: String = "cityId"
        const val entityName: String = "cityName"
        const val entitySubIds: String = "weatherType"
        const val entityType: Int = 3
    }
}
