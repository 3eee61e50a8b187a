/*
 * Turns a JSON array of placement configurations into immutable Placement objects, each holding
 * its ad units, and each ad unit holding its waterfall of NetworkModel entries. parsePlacements
 * works top-down: for every placement it reads frequency limits, then builds each ad unit's
 * settings, its limits and its waterfall, and finally stores the Placement in a map keyed by id.
 * Per-ad-type defaults from SdkConfigs and per-network defaults from NetworksConfig are attached
 * as default value providers. At runtime the Placement answers fallback, refresh and capping
 * questions by delegating to its first ad unit or its capping rules.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnitSettings
import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.BiddingNetworks
import com.fyber.fairbid.CappingRule
import com.fyber.fairbid.FallbackModeParser
import com.fyber.fairbid.FrequencyLimit
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.JsonUtils
import com.fyber.fairbid.NetworkSettings
import com.fyber.fairbid.NetworksConfig
import com.fyber.fairbid.SdkConfigs
import com.fyber.fairbid.Tristate
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Placement(
    name: String,
    val id: Int,
    val adType: Constants.AdType,
    private val cappingRules: List<CappingRule>,
    val adUnits: List<AdUnit>,
    private val mediationFallback: Boolean,
    val isMrec: Boolean,
    val allowSetFloorPrice: Boolean
) {
    /**
     * The trim predicate drops every leading and trailing character at or below the space code
     * point, so tabs and newlines go as well as spaces; for example "\t Main \n" becomes "Main".
     */
    val name: String = name.trim { it <= ' ' }

    /**
     * Reads the setting from the first ad unit, with false when absent; a placement without ad
     * units asks DUMMY_AD_UNIT instead, so this never throws on an empty list.
     */
    fun canFallbackToExchange(): Boolean =
        getDefaultAdUnit().settings.get("exchange_fallback", false)

    fun canFallbackToMediation(): Boolean =
        mediationFallback

    fun getAdUnitWithId(id: Int): AdUnit {
        // Returns the first ad unit whose id matches, so with duplicate ids the earlier one wins;
        // with no match the shared DUMMY_AD_UNIT is returned rather than null.
        return adUnits.firstOrNull { it.id == id } ?: AdUnit.DUMMY_AD_UNIT
    }

    fun getBannerRefreshInterval(): Int {
        // Comes from the first ad unit, so it is -1 when the parsed JSON had no refresh interval,
        // and at least 5 otherwise.
        return getDefaultAdUnit().refreshInterval
    }

    fun getDefaultAdUnit(): AdUnit {
        // Order in adUnits is the JSON order, so the first listed ad unit is the default one.
        return adUnits.firstOrNull() ?: AdUnit.DUMMY_AD_UNIT
    }

    fun isCapped(impressionsStore: ImpressionsStore): Boolean {
        // Capped as soon as any one rule reports capped; with no rules, as in DUMMY_PLACEMENT,
        // this is always false.
        return cappingRules.any { it.isCapped(id, impressionsStore) }
    }

    override fun toString(): String {
        // Calls getBannerRefreshInterval, so the printed interval is the default ad unit's value
        // even for non-banner placements.
        return "Placement{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", adType=" + adType +
                ", cappingRules=" + cappingRules +
                ", adUnits=" + adUnits +
                ", mediationFallback=" + mediationFallback +
                ", bannerRefreshInterval=" + getBannerRefreshInterval() +
                '}'
    }

    companion object {
        const val JSON_KEY = "placements"
        const val INVALID_ID = -1

        /**
         * Has INVALID_ID, UNKNOWN ad type and no rules or ad units, so isCapped is false and every
         * ad unit lookup falls back to DUMMY_AD_UNIT; mediationFallback is true, the same default
         * parsePlacements uses.
         */
        @JvmField
        val DUMMY_PLACEMENT =
            Placement(
                "",
                INVALID_ID,
                Constants.AdType.UNKNOWN,
                emptyList(),
                emptyList(),
                true,
                false,
                false
            )

        fun parsePlacements(
            array: JSONArray?,
            sdkConfigs: SdkConfigs,
            networksConfig: NetworksConfig
        ): Map<Int, Placement> {
            // A null array gives an empty map, never null.
            if (array == null) {
                return emptyMap()
            }

            // Keyed by id, so a later placement with a repeated id replaces an earlier one; a
            // missing id reads as 0 through optInt.
            val placements = HashMap<Int, Placement>()
            val length = array.length()
            for (i in 0 until length) {
                // Entries that are not JSON objects are skipped without logging.
                val adPlacement = array.optJSONObject(i) ?: continue

                // optString returns an empty string for a missing key, and the Placement
                // constructor then trims the name.
                val name = adPlacement.optString("name")
                val id = adPlacement.optInt("id")
                val adType =
                    Constants.AdType.fromPlacementType(adPlacement.optString("type"))

                val mrec = adPlacement.optBoolean("mrec")

                // Placement-level frequency limits (scope 0)
                val frequencyLimits =
                    adPlacement.optJSONArray("frequency_limits")?.let {
                        // The frequency_limits list is passed on as the placement's capping rules,
                        // so FrequencyLimit must be a CappingRule.
                        val rules = ArrayList<FrequencyLimit>()
                        // The try wraps the whole loop, so one bad entry stops parsing of the rest
                        // while keeping the earlier ones; with three rules and the second missing
                        // "seconds", only the first survives.
                        try {
                            for (k in 0 until it.length()) {
                                val rule = it.getJSONObject(k)
                                rules.add(FrequencyLimit(rule.getInt("ads_quantity"), rule.getInt("seconds"), 0))
                            }
                        } catch (e: JSONException) {
                            Logger.error("Failed to parse frequency rule", e)
                        }
                        rules
                    } ?: emptyList()

                // Chooses the SDK-wide defaults for the ad units of this placement; UNKNOWN
                // placements borrow the interstitial defaults.
                val defaultValues = when (adType) {
                    Constants.AdType.INTERSTITIAL -> sdkConfigs.getInterstitialConfig()
                    Constants.AdType.REWARDED -> sdkConfigs.getRewardedConfig()
                    Constants.AdType.BANNER -> sdkConfigs.getBannerConfig()
                    Constants.AdType.UNKNOWN -> sdkConfigs.getInterstitialConfig()
                }

                val adUnits = adPlacement.optJSONArray("ad_units")?.let { adUnitsJson ->
                    val adUnitLen = adUnitsJson.length()

                    val adUnitsList = ArrayList<AdUnit>();
                    for (i1 in 0 until adUnitLen) {
                        val adUnit = adUnitsJson.optJSONObject(i1) ?: continue

                        val adUnitName = adUnit.optString("name")
                        val adUnitId = adUnit.optInt("id")

                        // Present intervals are raised to at least 5, so 3 becomes 5 and 30 stays
                        // 30; a missing refresh object or missing interval key gives -1; a
                        // non-numeric interval reads as 0 and so becomes 5.
                        val refreshInterval = adUnit
                            .optJSONObject("refresh")
                            ?.takeIf { it.has("interval") }
                            ?.let { Math.max(it.optInt("interval"), 5) } ?: -1

                        // Per-ad-unit overrides are stored under their JSON keys; raw values are
                        // copied as they are, while fallback modes, exchange_fallback and the
                        // threshold are first converted by their parsers.
                        val overrides = AdUnitSettings().apply {
                            put("tta", adUnit.opt("tta"))

                            put("fill_cooldown_time", adUnit.opt("fill_cooldown_time"))

                            put("auction_request_timeout", adUnit.opt("auction_request_timeout"))

                            put("exchange_load_timeout", adUnit.opt("exchange_load_timeout"))

                            put(
                                "fallback_mode_on_request",
                                FallbackModeParser.parseOnRequest(
                                    adUnit.optString(
                                        "fallback_mode_on_request"
                                    )
                                )
                            )

                            put(
                                "fallback_mode_on_show",
                                FallbackModeParser.parseOnShow(adUnit.optString("fallback_mode_on_show"))
                            )

                            put(
                                "exchange_fallback",
                                JsonUtils.getBoolean(adUnit, "exchange_fallback")
                            )

                            put("fallback_threshold_on_request", JsonUtils.getFallbackThresholdOnRequest(adUnit))

                            // Any exception while attaching the defaults is logged and swallowed,
                            // so the ad unit is still built, only without a default value
                            // provider.
                            runCatching {
                                this.defaultValueProvider = defaultValues
                            }.exceptionOrNull()?.let {
                                Logger.error("Default values for this adunit will not be provided by the global configurations object")
                            }
                        }

                        // Ad unit-level frequency limits (scope 1)
                        val adUnitFrequencyLimits =
                            adUnit.optJSONArray("frequency_limits")?.let {
                                // Same partial-parse behaviour as the placement-level loop: rules
                                // read before a bad entry are kept.
                                val rules = ArrayList<FrequencyLimit>()
                                try {
                                    for (k in 0 until it.length()) {
                                        val rule = it.getJSONObject(k)
                                        rules.add(FrequencyLimit(rule.getInt("ads_quantity"), rule.getInt("seconds"), 1))
                                    }
                                } catch (e: JSONException) {
                                    Logger.error("Failed to parse frequency rule", e)
                                }
                                rules
                            } ?: emptyList()

                        val adUnitWaterfalls = adUnit.optJSONArray("waterfall")?.let { waterfallJson ->
                            val waterfallLength = waterfallJson.length()

                            val waterfallList = ArrayList<NetworkModel>()
                            // Counts only the classic waterfall entries built in the final branch,
                            // so they get 1, 2, 3 in JSON order while programmatic and bidding
                            // entries always carry 0.
                            var priority = 0
                            for (j in 0 until waterfallLength) {
                                // Non-object waterfall entries are skipped and do not consume a
                                // priority.
                                val waterfall = waterfallJson.optJSONObject(j) ?: continue

                                val networkName = waterfall.optString("network")
                                val networkId = waterfall.optInt("id")
                                val instanceId = waterfall.optString("placement_id")
                                val isProgrammatic = waterfall.optBoolean("programmatic")
                                // Both default to 0.0 when missing or not numeric.
                                val maxCpmFloor = waterfall.optDouble("cpm", 0.0)
                                val pricingValue = waterfall.optDouble("pricing_value", 0.0)

                                // Waterfall instance-level frequency limits (scope 2)
                                val waterfallFrequencyLimits =
                                    waterfall.optJSONArray("frequency_limits")
                                        ?.let { arr ->
                                            val rules = ArrayList<FrequencyLimit>()
                                            // Rules parsed before a malformed entry are kept; a
                                            // failure here affects only this waterfall entry's
                                            // limits.
                                            try {
                                                for (k in 0 until arr.length()) {
                                                    val rule = arr.getJSONObject(k)
                                                    rules.add(
                                                        FrequencyLimit(
                                                            rule.getInt("ads_quantity"),
                                                            rule.getInt("seconds"),
                                                            2
                                                        )
                                                    )
                                                }
                                            } catch (e: JSONException) {
                                                Logger.error("Failed to parse frequency rule", e)
                                            }
                                            rules
                                        } ?: emptyList()

                                // Missing instance_data, or missing keys inside it, gives 0.0 for
                                // each value; these are only used for entries built in the final
                                // branch.
                                val (predictedEcpm: Number, ecpmOverride: Number) =
                                    waterfall.optJSONObject("instance_data")?.let {
                                        Pair(
                                            it.optDouble("predicted_ecpm", 0.0),
                                            it.optDouble("ecpm_override", 0.0)
                                        )
                                    } ?: Pair(0.0, 0.0)

                                // Copies every key of instance_data with its raw value, so the
                                // NetworkModel sees the same data, including predicted_ecpm and
                                // ecpm_override.
                                val instanceData: Map<String, Any?> =
                                    waterfall.optJSONObject("instance_data")?.let { json ->
                                        json.keys()
                                            .asSequence()
                                            .associateWith { json.opt(it) }
                                    } ?: emptyMap()

                                val networkSettings = NetworkSettings.fromJson(waterfall)
                                runCatching {
                                    // Looks up the network's config by name, falling back to the
                                    // default network config, then the settings for this ad type's
                                    // name, falling back to that config's default settings.
                                    networkSettings.defaultValueProvider =
                                        networksConfig.get(networkName, networksConfig.defaultNetworkConfig).run {
                                            get(adType.name, this.defaultNetworkSettings)
                                        }
                                }.exceptionOrNull()?.let {
                                    // The failure is only logged with the network name and
                                    // instance id; the entry is still added with its own settings.
                                    Logger.format(
                                        "Default values for this network model - %s instance %s -  will not be provided by the ad unit configurations object",
                                        networkName,
                                        instanceId
                                    )
                                }

                                // Programmatic wins over bidding: a network in BiddingNetworks
                                // that is also marked programmatic takes this branch.
                                if (isProgrammatic) {
                                    waterfallList.add(
                                        NetworkModel(
                                            networkName,
                                            networkId,
                                            adType,
                                            2,
                                            adUnitId,
                                            instanceId,
                                            waterfallFrequencyLimits,
                                            instanceData,
                                            0.0,
                                            pricingValue,
                                            0.0,
                                            0.0,
                                            networkSettings,
                                            0
                                        )
                                    )
                                } else if (BiddingNetworks.names.contains(
                                        networkName
                                    )
                                ) {
                                    // Bidding entries, like programmatic ones, get 0.0 for cpm
                                    // floor and both eCPM values and a priority of 0; only
                                    // pricingValue is carried over.
                                    waterfallList.add(
                                        NetworkModel(
                                            networkName,
                                            networkId,
                                            adType,
                                            4,
                                            adUnitId,
                                            instanceId,
                                            waterfallFrequencyLimits,
                                            instanceData,
                                            0.0,
                                            pricingValue,
                                            0.0,
                                            0.0,
                                            networkSettings,
                                            0
                                        )
                                    )
                                } else {
                                    // Incremented before use, so the first classic entry gets 1;
                                    // for entries [classic, programmatic, classic] the priorities
                                    // are 1, 0, 2.
                                    priority += 1
                                    waterfallList.add(
                                        NetworkModel(
                                            networkName,
                                            networkId,
                                            adType,
                                            1,
                                            adUnitId,
                                            instanceId,
                                            waterfallFrequencyLimits,
                                            instanceData,
                                            maxCpmFloor,
                                            pricingValue,
                                            predictedEcpm.toDouble(),
                                            ecpmOverride.toDouble(),
                                            networkSettings,
                                            priority
                                        )
                                    )
                                }
                            }
                            waterfallList
                        } ?: emptyList()

                        // Unlike fallbackUrl, a missing exchange_url stays as an empty string
                        // rather than null.
                        val exchangeUrl = adUnit.optString("exchange_url")
                        // Any result other than true or false maps to UNDEFINED, keeping "not
                        // configured" apart from an explicit false.
                        val autoRequest = when (JsonUtils.getBoolean(adUnit, "auto_request")) {
                            true -> Tristate.TRUE
                            false -> Tristate.FALSE
                            else -> Tristate.UNDEFINED
                        }
                        val fastFirstRequest = adUnit.optBoolean("fast_first_request", false)
                        // An empty or missing fallback_url becomes null.
                        val fallbackUrl = adUnit.optString("fallback_url").takeIf { it.length > 0 }

                        adUnitsList.add(
                            AdUnit(
                                adUnitName,
                                adUnitId,
                                adUnitFrequencyLimits,
                                adUnitWaterfalls,
                                exchangeUrl,
                                overrides,
                                autoRequest,
                                refreshInterval,
                                fastFirstRequest,
                                fallbackUrl
                            )
                        )
                    }
                    adUnitsList
                } ?: emptyList()

                // Defaults to true when absent, so placements fall back to mediation unless told
                // otherwise.
                val mediationFallback = adPlacement.optBoolean("mediation_fallback", true)

                // Defaults to false, so floor prices may only be set when the JSON opts in.
                val allowSetFloorPrice =
                    adPlacement.optBoolean("allow_set_floor_price", false)

                // Placement-level frequency limits become the placement's capping rules, which
                // isCapped checks with the placement id.
                placements[id] = Placement(
                    name,
                    id,
                    adType,
                    frequencyLimits,
                    adUnits,
                    mediationFallback,
                    mrec,
                    allowSetFloorPrice
                )
            }

            // The returned map is the mutable HashMap, typed as a read-only Map.
            return placements
        }
    }
}
