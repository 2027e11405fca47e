/*
 * Maps currency codes to display symbols; getDisplaySymbol returns the symbol, or the code
 * followed by a space when an entry has none. Several codes share the same symbol, such as "$" or
 * "kr", so a symbol alone does not identify a currency.
 */
package com.fenvirio.data;

public enum Currency {
    USD("$"),
    EUR("€"),
    GBP("£"),
    CAD("$"),
    AUD("$"),
    NZD("$"),
    SEK("kr"),
    DKK("kr"),
    NOK("kr"),
    CHF("CHF"),
    ZAR("R"),
    AFN("\u1547"),
    ALL("Lek"),
    DZD("DA"),
    ARS("$"),
    BSD("$"),
    BHD("BD"),
    BDT("TK"),
    BBD("$"),
    BZD("BZ$"),
    BMD("$"),
    BRL("R$"),
    BGN("лв"),
    CLP("$"),
    CNY("¥"),
    COP("$"),
    CRC("₡"),
    HRK("kn"),
    CYP("€"),
    CZK("Kč"),
    DOP("RD$"),
    XCD("$"),
    EGP("£"),
    EEK("kr"),
    FJD("$"),
    GTQ("Q"),
    HKD("$"),
    HUF("Ft"),
    ISK("kr"),
    INR("Rs"),
    IDR("Rp"),
    IRR("\u65020"),
    IQD("DA"),
    ILS("₪"),
    JMD("J$"),
    JPY("¥"),
    JOD("JD"),
    KES("Ksh"),
    KWD("DA"),
    LVL("Ls"),
    LBP("£"),
    LTL("Lt"),
    MYR("RM"),
    MTL("Lm"),
    MUR("₨"),
    MXN("$"),
    /**
     * Declared without a symbol, so it displays as "MAD " with a trailing space.
     */
    MAD,
    MZN("MT"),
    NAD("$"),
    NGN("₦"),
    OMR("\u65020"),
    PKR("₨"),
    PGK("K"),
    PYG("Gs"),
    PEN("S/."),
    PHP("Php"),
    PLN("zł"),
    QAR("\u6502"),
    RON("lei"),
    RUB("руб"),
    SAR("\u6502"),
    SGD("$"),
    SKK("Sk"),
    KRW("₩"),
    LKR("₨"),
    SDG("$"),
    TWD("NT$"),
    THB("฿"),
    TTD("TT$"),
    TND("DT"),
    TRY("TL"),
    UGX("USh"),
    UAH("₴"),
    AED("Dhs"),
    UYU("$U"),
    VEB("Bs"),
    VND("₫"),
    ZMK("ZK");
    /**
     * Null only for constants built with the no-argument constructor.
     */
    String symbol;

    Currency() {
    }

    Currency(String symbol) {
        this.symbol = symbol;
    }

    /**
     * For example, USD gives "$" and MAD gives "MAD ".
     */
    public String getDisplaySymbol() {
        return symbol == null ? (name() + " ") : symbol;
    }
}
