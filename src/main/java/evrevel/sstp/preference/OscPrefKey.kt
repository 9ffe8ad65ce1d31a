/*
 * Preference keys stored under their enum names, each with the default used when unset; every
 * default is a Boolean or a String.
 */
package evrevel.sstp.preference

enum class OscPrefKey(val defaultValue: Any) {
    PPP_IPv4_ENABLED(true),
    PPP_IPv6_ENABLED(false),
    ROUTE_DO_ENABLE_APP_BASED_RULE(false),
    ROUTE_APP_LIST_TYPE("Allowed Apps"),
    ROUTE_DO_ADD_DEFAULT_ROUTE(true),
    ROUTE_DO_ROUTE_PRIVATE_ADDRESSES(false),
    DNS_DO_USE_CUSTOM_SERVER(false),
    DNS_CUSTOM_ADDRESS(""),
    ROUTE_DO_ADD_CUSTOM_ROUTES(false),
    ROUTE_CUSTOM_ROUTES(""),
}
