package app.ads

enum class StoreType {
    Market, GooglePlay
}
