// Stand-in for the Firebase Authentication library (in-process, for this project): the signed-in user.
package com.google.firebase.auth

/** What one identity provider knows of the user. */
interface UserInfo {
    val uid: String
    val providerId: String
    val email: String?
}

/** A user signed in through one provider; [providerData] holds that provider's entry. */
class FirebaseUser internal constructor(
    override val uid: String,
    override val email: String?,
    val isEmailVerified: Boolean,
    signInProviderId: String
) : UserInfo {
    override val providerId: String
        get() = "firebase"

    /** Null: the project uses no multi-tenancy. */
    val tenantId: String?
        get() = null

    val providerData: List<UserInfo> = listOf(ProviderUserInfo(uid, signInProviderId, email))

    private class ProviderUserInfo(
        override val uid: String,
        override val providerId: String,
        override val email: String?
    ) : UserInfo
}
