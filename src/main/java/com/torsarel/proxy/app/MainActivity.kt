package com.torsarel.proxy.app

private const val REQUEST_VPN_PERMISSION = 1
/**
 * These key names are stored in preferences. Renaming one leaves values saved under the old name
 * unread.
 */
private const val PREFS_NAME = "torsarel_proxy"
private const val PREF_HOSTNAME = "hostname"
private const val PREF_USERNAME = "username"
private const val PREF_PASSWORD = "password"
private const val PREF_SELECTED_APPS = "selected_apps"
private const val PREF_USE_ALL_APPS = "use_all_apps"
private const val PREF_TARIFF_INFO_JSON = "tariff_info_json"
private const val PREF_TARIFF_INFO_USERNAME = "tariff_info_username"
private const val PREF_DEFAULT_APPS_APPLIED = "default_apps_applied"
private const val PREF_VPN_STATE = "vpn_state"
/**
 * Both timeouts are in milliseconds.
 */
private const val REGISTRATION_CONNECT_TIMEOUT_MS = 10_000
private const val REGISTRATION_READ_TIMEOUT_MS = 10_000
const val SUBSCRIPTION_URL = "https://proxy-service.example"
private const val LOG_AUTOSCROLL_HOLD_MS = 10_000L
/**
 * Base64 text. Changing any character changes the key.
 */
private const val REGISTRATION_PUBLIC_KEY_BASE64 =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7Izv7GWE+N0rWVS9Op59IhEwSwuxK3Ft3sGOkZ9NKojzclF+l4r9XF5J1B8F1uHVOzK4mM3D6rCW+iTZUq4XKcVDxvH2yF92/sl8lTXnUtNNXAfBhZcwLcL78Kj5dMMpjSSExa5jHLKQtHLDCsIAKXiR8iD9IyG6Wl05lLfwX56K+9wVvCQodwOTD3Q9ExlLAxK2uGgoZrmrkxxAKKNGOTnOnsMuO2w1kXKRAInNZJq9fempL+HBFiFeSruY/85Zp02EdX/Yylw8POaVCIDTiflmaTU6nUgSeF/gaXTGAOcWyWBlzQV7qjEHh2tuJxlQLwtQYVvf9zagvkfr11q2mwIDAQAB"
private const val CORNER_RADIUS_DP = 14
private const val SELECTED_TAB_RADIUS_DP = 14
/**
 * These sizes are in pixels, not dp.
 */
private const val HEADER_WIDTH_PX = 900
private const val HEADER_HEIGHT_PX = 380
private const val HEADER_TOP_MARGIN_PX = 70
private const val MAIN_SCREEN_BOTTOM_MARGIN_PX = 35
/**
 * Keys for saved instance state, separate from the preference keys above.
 */
private const val STATE_SELECTED_TAB = "selected_tab"
private const val STATE_PROFILE_OPEN = "profile_open"
private const val STATE_PROFILE_HOSTNAME = "profile_hostname"
private const val STATE_PROFILE_USERNAME = "profile_username"
private const val STATE_PROFILE_PASSWORD = "profile_password"
private const val STATE_CONNECTION_STATUS = "connection_status"
private const val STATE_CONNECTED = "connected"
private const val STATE_USE_ALL_APPS = "use_all_apps"
private const val STATE_SELECTED_APPS = "selected_apps"
