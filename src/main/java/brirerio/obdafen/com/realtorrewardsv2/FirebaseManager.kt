/*
 * Reads data from the Firebase Realtime Database with one-shot listeners and passes each result,
 * or the failure, to a caller-supplied callback. Each method builds a path of the form node/key
 * and reads it once. getCompaniesFor and getCompanyInfoFor take their keys from the caller. Most
 * of the other methods key by ManagerHelper.companyInfo.companyID as it stands at call time, so
 * they depend on that company being set first. The only shared state is the FirebaseDatabase
 * instance; every callback gets either a value and a null exception, or an exception.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import brirerio.obdafen.com.realtorrewardsv2.objects.ClientRegistrationRulesObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CommunityObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CompanyObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RegionObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject

class FirebaseManager {

    /**
     * Reads usernameCompanies/<userUID>/companyID as a list of company IDs. A missing node yields
     * null rather than an empty list.
     */
    fun getCompaniesFor(userUID: String, completionHandler: (ArrayList<Int>?, DatabaseException?) -> Unit) {
        firebaseDatabase.reference.child("usernameCompanies").child(userUID).child("companyID").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The database hands numbers back as Long, so each ID is turned into an Int here.
                completionHandler((dataSnapshot.value as ArrayList<*>?)?.mapTo(ArrayList()) { (it as Number).toInt() }, null)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Unlike the object getters, a cancelled read here passes an empty list, not null.
                // Callers must check the exception to tell a failure from a user with no
                // companies.
                completionHandler(ArrayList(), databaseError.toException())
            }
        })
    }

    /**
     * Maps company/<companyID> onto CompanyObject. The callback gets null when the node does not
     * exist.
     */
    fun getCompanyInfoFor(companyID: Int, completionHandler: (CompanyObject?, DatabaseException?) -> Unit) {
        firebaseDatabase.reference.child("company").child(companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                completionHandler(dataSnapshot.getValue(CompanyObject::class.java), null)
            }

        })
    }

    fun getEndUserInfoWith(userUID: String, completionHandler: (UserObject?, DatabaseException?) -> Unit) {
        // The path is users/<current company ID>/<userUID>, so the same UID can resolve to
        // different users depending on which company ManagerHelper holds.
        firebaseDatabase.reference.child("users").child(ManagerHelper.companyInfo.companyID.toString()).child(userUID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                completionHandler(dataSnapshot.getValue(UserObject::class.java), null)
            }

        })
    }

    fun getAllCommunity(completionHandler: (ArrayList<CommunityObject>?, DatabaseException?) -> Unit) {
        // A new list is built on each call and is only filled inside onDataChange. It must not be
        // read before the callback fires.
        val communityList = ArrayList<CommunityObject>()

        firebaseDatabase.reference.child("community").child(ManagerHelper.companyInfo.companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snap in dataSnapshot.children) {
                    val communityObject = snap.getValue(CommunityObject::class.java)
                    // Each child of community/<companyID> becomes one CommunityObject. Children
                    // whose value maps to null are left out, so the list can be shorter than the
                    // child count.
                    communityObject?.let { communityList.add(it) }
                }

                // A company with no communities still reports success, with an empty list.
                completionHandler(communityList, null)
            }
        })
    }

    fun getRegions(companyID: Int?, completionHandler: (ArrayList<RegionObject>?, DatabaseException?) -> Unit) {
        val regionList = ArrayList<RegionObject>()
        // A null argument falls back to the current company. For example, getRegions(null, cb)
        // reads region/<ManagerHelper.companyInfo.companyID>, while getRegions(7, cb) reads
        // region/7.
        val companyIDtoGetRegionFor = companyID ?: ManagerHelper.companyInfo.companyID

        firebaseDatabase.reference.child("region").child(companyIDtoGetRegionFor.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snap in dataSnapshot.children) {
                    val regionObject = snap.getValue(RegionObject::class.java)
                    regionObject?.let { regionList.add(it) }
                }

                // As with communities, an absent region node gives an empty list and a null
                // exception rather than an error.
                completionHandler(regionList, null)
            }
        })
    }

    fun getRewards(completionHandler: (ArrayList<RewardsObject>?, DatabaseException?) -> Unit) {
        val rewardsList = ArrayList<RewardsObject>()
        // Reads rewards/<current company ID> and collects one RewardsObject per child, skipping
        // children that map to null.
        firebaseDatabase.reference.child("rewards").child(ManagerHelper.companyInfo.companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snap in dataSnapshot.children) {
                    val rewards = snap.getValue(RewardsObject::class.java)
                    rewards?.let { rewardsList.add(it) }
                }

                completionHandler(rewardsList, null)
            }
        })
    }

    /**
     * The callback's list parameter is non-null, so failure is signalled only through the
     * exception argument.
     */
    fun getActingAs(completionHandler: (ArrayList<String>, DatabaseException?) -> Unit) {
        firebaseDatabase.reference.child("actingAs").child(ManagerHelper.companyInfo.companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The raw value is cast to a list of strings. An absent node makes the value null,
                // and an empty list is passed instead.
                completionHandler(dataSnapshot.value as ArrayList<String>? ?: ArrayList(), null)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(ArrayList(), databaseError.toException())
            }
        })
    }

    fun getClientRegistrationRules(completionHandler: (ClientRegistrationRulesObject?, DatabaseException?) -> Unit) {
        // Reads clientRegistrationRules/<current company ID> as a single object. It passes null
        // when no rules are stored, and also passes null on a cancelled read.
        firebaseDatabase.reference.child("clientRegistrationRules").child(ManagerHelper.companyInfo.companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                completionHandler(dataSnapshot.getValue(ClientRegistrationRulesObject::class.java), null)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(null, databaseError.toException())
            }
        })
    }

    /**
     * Follows the same shape as getActingAs. An absent operatingStates node and a cancelled read
     * both produce an empty list, and only the exception tells them apart.
     */
    fun getOperatingStates(completionHandler: (ArrayList<String>, DatabaseException?) -> Unit) {
        firebaseDatabase.reference.child("operatingStates").child(ManagerHelper.companyInfo.companyID.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                completionHandler(dataSnapshot.value as ArrayList<String>? ?: ArrayList(), null)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                completionHandler(ArrayList(), databaseError.toException())
            }
        })
    }

    //region Private Properties

    private val firebaseDatabase = FirebaseDatabase.getInstance()

    //endregion
}
