/*
 * Holds customer, realtor and broker details as one mutable record of plain strings, with no logic
 * of its own.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

/**
 * Every field defaults to an empty string, so an instance can be built with no arguments and
 * filled in later; equality and copy() cover all twenty-five fields, and numeric-looking values
 * such as zip, bedrooms and payment stay text.
 */
data class HTMLObject(
    var customerName: String = "",
    var customerEmail: String = "",
    var customerPhone: String = "",
    var customerAdress: String = "",
    var customerCity: String = "",
    var customerState: String = "",
    var customerZip: String = "",
    var customerPriceRange: String = "",
    var moveinDate: String = "",
    var customerBedrooms: String = "",
    var customerBaths: String = "",
    var customerSquareFeet: String = "",
    var qMonthlyPayment: String = "",
    var realtorName: String = "",
    var realtorEmail: String = "",
    var realtorPhoneNumber: String = "",
    var brokerName: String = "",
    var brokerPhoneNumber: String = "",
    var brokerAddress: String = "",
    var brokerCity: String = "",
    var brokerState: String = "",
    var brokerZip: String = "",
    var homeConsultantUID: String = "",
    var actingAs: String = "",
    var operateState: String = ""
)
