/*
 * Holds 28 separate string-keyed maps with untyped values in one mutable value object, grouped by
 * name into client, broker and realtor entries plus three others. It has no logic of its own, so
 * callers decide which keys each map holds and how the values are read.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

import java.util.HashMap

/**
 * Each default is evaluated per constructor call, so every instance starts with its own empty maps
 * and no two instances share one. Because every parameter has a default, a no-argument constructor
 * also exists. The generated equals and hashCode compare all 28 maps by content. The generated
 * copy is shallow: a copy shares the same map objects, so changing a map through one object also
 * changes the other.
 */
data class ClientRegistrationRulesObject(

        var clientHeader: HashMap<String, Any> = HashMap<String, Any>(),

        var clientName: HashMap<String, Any> = HashMap<String, Any>(),

        var clientEmail: HashMap<String, Any> = HashMap<String, Any>(),

        var clientPhoneNumber: HashMap<String, Any> = HashMap<String, Any>(),

        var clientAddress: HashMap<String, Any> = HashMap<String, Any>(),

        var clientCity: HashMap<String, Any> = HashMap<String, Any>(),

        var clientState: HashMap<String, Any> = HashMap<String, Any>(),

        var clientZip: HashMap<String, Any> = HashMap<String, Any>(),

        var clientPriceRange: HashMap<String, Any> = HashMap<String, Any>(),

        var clientMoveInDate: HashMap<String, Any> = HashMap<String, Any>(),

        var clientBedrooms: HashMap<String, Any> = HashMap<String, Any>(),

        var clientBathrooms: HashMap<String, Any> = HashMap<String, Any>(),

        var clientSquareFeet: HashMap<String, Any> = HashMap<String, Any>(),

        var clientMonthlyPayment: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerHeader: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerName: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerPhoneNumber: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerAddress: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerCity: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerState: HashMap<String, Any> = HashMap<String, Any>(),

        var brokerZip: HashMap<String, Any> = HashMap<String, Any>(),

        var realtorHeader: HashMap<String, Any> = HashMap<String, Any>(),

        var realtorName: HashMap<String, Any> = HashMap<String, Any>(),

        var realtorEmail: HashMap<String, Any> = HashMap<String, Any>(),

        var realtorPhoneNumber: HashMap<String, Any> = HashMap<String, Any>(),

        var operateInState: HashMap<String, Any> = HashMap<String, Any>(),

        var actingInCapacityOf: HashMap<String, Any> = HashMap<String, Any>(),

        var companyConstultant: HashMap<String, Any> = HashMap<String, Any>()
)
