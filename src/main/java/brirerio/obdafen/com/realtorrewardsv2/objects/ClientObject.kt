package brirerio.obdafen.com.realtorrewardsv2.objects

import java.util.ArrayList

//Defaults on every field also give a no-argument constructor
data class ClientObject(


    var approved: Boolean = false,

    var date: String= "",

    var hasBeenChecked: Boolean= false,

    var clientName: String =  "",

    var totalPoints: Int = 0,

    var communityVisited: String = "",

    var managerUID: String = "",

    var region: String = "",

    var nodeName: String ="",

    var realtorName: String = "",

    var salesRep: String = "",

    var salesRepUID: String ="",

    var approvedBy: String = "",

    var realtorUID: String = "",

    var realtorEmail: String = "",

    var points: ArrayList<RewardsObject> =  arrayListOf()

)
