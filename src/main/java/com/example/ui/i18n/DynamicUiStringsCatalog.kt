/*
 * Produces the complete set of user-facing text for one chosen app language, as a DynamicUiStrings
 * value. forLanguage dispatches on AppLanguage to one private builder per language. The English
 * and Hindi builders call the constructor and name all their values. The Marathi, Gujarati, Tamil,
 * Telugu, Bengali and Kannada builders first build the English set, then replace some of its
 * values with copy, so any value they leave out appears in English. Nothing is cached or shared:
 * each call constructs fresh objects, and callers fill the %s and %.0f placeholders in some values
 * themselves.
 */
package com.example.ui.i18n

/**
 * Declares no properties, so it keeps no state between calls. Repeated forLanguage calls with the
 * same language return separately built objects that hold the same text.
 */
object DynamicUiStringsCatalog {
    
    /**
     * Maps a language to its builder. The when is an expression with no else branch, so it must
     * cover each AppLanguage value. A value added to AppLanguage stops this file compiling until
     * it gets its own branch, so no language silently falls back to another. The result is rebuilt
     * on every call. For the six copy-based languages, that means building the whole English set
     * first and then a second, modified copy of it.
     */
    fun forLanguage(lang: AppLanguage): DynamicUiStrings = when (lang) {
        // English is the builder the copy-based languages read from, so its values double as their
        // fallback text.
        AppLanguage.ENGLISH -> englishStrings()
        // Hindi does not read from the English builder, so edits to English text never reach it.
        AppLanguage.HINDI -> hindiStrings()
        // Marathi and the five branches after it go through englishStrings().copy, so each shows
        // English for every value its builder does not name. Marathi names the most values; Tamil,
        // Telugu, Bengali and Kannada name the fewest.
        AppLanguage.MARATHI -> marathiStrings()
        AppLanguage.GUJARATI -> gujaratiStrings()
        // Tamil, Telugu, Bengali and Kannada resolve to builders that override exactly the same
        // value names, so their screens show English text in the same places.
        AppLanguage.TAMIL -> tamilStrings()
        AppLanguage.TELUGU -> teluguStrings()
        AppLanguage.BENGALI -> bengaliStrings()
        AppLanguage.KANNADA -> kannadaStrings()
    }

    /**
     * This is the base set: besides English itself, six other languages start from this object.
     * Changing a value here also changes what those languages show wherever they do not override
     * it. Several values are format patterns: joinSubtitleSignUp, joinSubtitleSignIn, permSubtitle
     * and route_track_direct_btn each hold one %s, and photo_confirm_btn holds %.0f. The %.0f
     * specifier rounds a floating-point argument to no decimals, so 149.6 formats as ₹150. A
     * translation must keep the same specifiers in the same order, because passing a String to
     * %.0f throws IllegalFormatConversionException. route_book_btn_next_step ends with a space,
     * and every translation keeps it.
     */
    private fun englishStrings() = DynamicUiStrings(
        lang = AppLanguage.ENGLISH,
        joinTabNew = "New User • Sign Up",
        joinTabExist = "Existing • Sign In",
        joinSubtitleSignUp = "Create your %s account with real details",
        joinSubtitleSignIn = "Sign in to your registered %s account",
        joinNameLabel = "Full Name *",
        joinNamePlaceholder = "Enter your full name",
        joinPhoneLabel = "Mobile Number (10 digits) *",
        joinPhonePlaceholder = "Enter 10-digit mobile number",
        joinEmailLabel = "Email Address *",
        joinIdentifierLabel = "Mobile Number or Email Address *",
        joinIdentifierPlaceholder = "Registered 10-digit phone or email",
        joinKeepSignedIn = "Keep Me Signed In",
        joinKeepSignedInDesc = "Encrypted local session stays signed in on this device.",
        joinKeepSignedInDescUnlock = "Turn on to stay signed in on this device.",
        joinPrivacyAgreeLabel = "I have read and accept the Privacy Policy & Terms of Service (Mandatory) *",
        joinViewPrivacyLink = "Tap here to read full Privacy Policy, Location/Camera rules & Parcel Safety Terms",
        joinAgreeWarning = "⚠️ Please check the Privacy Policy & Terms box above first to unlock Sign Up.",
        joinSignUpBtn = "Create Account & Continue →",
        joinSignInBtn = "Sign In & Continue →",
        joinViewPrivacyInline = "View Full Privacy Policy & Terms of Service",
        permTitle = "Permissions Required to Continue",
        permSubtitle = "Allow all required permissions for %s features",
        permLocationTitle = "Precise Location (GPS)",
        permCameraTitle = "Camera Access",
        permNotifTitle = "Order Alerts & Notifications",
        permGrantAllBtn = "Allow Permissions & Continue →",
        topBarSlogan = "FAST. SIMPLE. SECURE.",
        actionShareLink = "Share App Link",
        actionMenu = "Menu & Language (☰)",
        menuChangeLanguage = "Change Language",
        drawerHomeBooking = "HOME & BOOKING / ORDERS",
        drawerBookParcel = "Book a Parcel Delivery",
        drawerBookParcelDesc = "Select route, vehicle & schedule pickup",
        drawerTracking = "TRACKING & DELIVERY",
        drawerLiveTrack = "Live Order Tracking",
        drawerLiveTrackDesc = "Real-time rider GPS & OTP verification",
        drawerHistory = "HISTORY",
        drawerOrderHistory = "Order History & Receipts",
        drawerOrderHistoryDesc = "deliveries recorded",
        drawerProfile = "PROFILE",
        drawerSupport = "NOTIFICATIONS & SUPPORT",
        drawerHelpSupport = "Help & Support Desk",
        drawerHelpSupportDesc = "Raise support ticket & track Admin replies",
        drawerFeedback = "Customer Suggestion & Feedback Box",
        drawerFeedbackDesc = "Share feedback or suggestions directly with Admin",
        drawerSettings = "SETTINGS, PRIVACY & ACCOUNT",
        drawerPrivacy = "Privacy Policy & Terms",
        drawerPrivacyDesc = "Data safety & commercial delivery terms",
        drawerLogout = "Logout",
        drawerDeleteAccount = "Delete Account & Data",
        drawerDeleteAccountDesc = "Permanently remove saved profile from this device",
        tabBook = "1. Route",
        tabPhoto = "2. Photo",
        tabTrack = "3. Track",
        tabHistory = "4. History",
        route_form_title = "Step 1 • Route & Vehicle",
        route_form_subtitle = "Instant door-to-door city parcel pickup",
        route_min_time = "Min Pickup",
        route_pickup_header_title = "PICKUP ADDRESS DETAILS",
        route_pickup_header_subtitle = "Auto-capture your exact current address or enter below",
        route_gps_captured_msg = "✅ GPS Captured",
        route_auto_capture_btn_idle = "📍 Auto-Capture My Current Address",
        route_auto_capture_btn_loading = "Detecting Exact Current Address...",
        route_save_home = "Home",
        route_save_office = "Office",
        route_save_shop = "Shop",
        route_save_other = "Save",
        route_pickup_flat_label = "House / Flat No. *",
        route_pickup_building_label = "Building / Society *",
        route_pickup_area_label = "Pickup Area / Locality / Street *",
        route_pickup_pin_label = "PIN Code *",
        route_pickup_landmark_label = "Landmark (Optional)",
        route_drop_header_title = "DROP DESTINATION DETAILS",
        route_drop_header_subtitle = "Enter receiver & drop delivery address",
        route_auto_capture_drop_btn_idle = "📍 Auto-Capture Address",
        route_gps_captured_drop_msg = "✅ Address Captured",
        route_auto_capture_drop_btn_loading = "Detecting...",
        route_drop_receiver_name_label = "Receiver Name *",
        route_drop_receiver_phone_label = "Receiver Phone *",
        route_drop_area_label = "Drop Area / Locality / Street *",
        route_vehicle_select_header = "Select Delivery Vehicle",
        route_vehicle_select_sub = "Bike → Scooter → Auto • Instant Fare",
        route_distance_km_desc = "km route",
        route_vehicle_bike = "Bike",
        route_vehicle_scooter = "Scooter",
        route_vehicle_auto = "Auto",
        route_vehicle_inactive = "Paused",
        route_parcel_info_header = "Parcel Category & Weight Bracket",
        route_parcel_weight_label = "Weight (kg • Max 20) *",
        route_parcel_weight_placeholder = "Up to 20 kg allowed",
        route_parcel_note_label = "Parcel Note *",
        route_parcel_note_placeholder = "Mandatory: Describe item inside parcel",
        route_parcel_special_label = "Delivery Instructions (Optional)",
        route_parcel_special_placeholder = "Quick instructions shared directly with your Rider",
        route_repeat_last_btn = "Repeat Last Order",
        route_fill_route_btn = "Fill Route",
        route_fare_banner_header = "LIVE ₹ FARE BREAKDOWN",
        route_fare_base = "Base Fare",
        route_fare_distance = "Distance Charge",
        route_fare_weight = "Parcel Weight Charge",
        route_fare_today = "5% GST & Safe Platform Fee",
        promo_code_placeholder = "Enter Promo Code",
        promo_code_apply = "Apply",
        promo_code_remove = "Remove",
        route_book_btn_next_step = "Next: Parcel Photo (Step 2) ",
        route_book_btn_loading = "Verifying Route & Continuing...",
        route_track_direct_btn = "View Active Order #%s Live Tracking →",
        photo_screen_title = "Step 2 • Parcel Photo Verification",
        photo_screen_subtitle = "Snap a quick parcel photo for safe handling",
        photo_badge_safe = "SAFE PROOF",
        photo_header = "Capture or Attach Parcel Photo",
        photo_success_title = "Parcel Photo Attached & Verified",
        photo_success_desc = "Helps your assigned delivery partner verify parcel size and handle fragile items with extra care.",
        photo_camera_btn_idle = "Click Parcel Photo (Camera)",
        photo_camera_btn_done = "Retake Parcel Photo",
        photo_pay_method_label = "Select Payment Method *",
        photo_pay_cash = "Cash (COD)",
        photo_upi_section_sub = "Choose Preferred UPI App:",
        photo_payment_tip_section_header = "Reward Your Delivery Partner (100% goes to Rider)",
        photo_payment_tip_none = "No Tip",
        photo_confirm_btn = "Review & Confirm Booking • ₹%.0f",
        track_active_order_header = "Active Order",
        track_live_map_btn = "Live Track →",
        track_partner_assigned_waiting = "Waiting for nearby Rider Partner to accept...",
        track_view_invoice_btn = "View GST Invoice",
        track_cancel_order_btn = "Cancel Booking Request",
        track_empty_header = "No Active Order Being Tracked",
        track_empty_desc = "Enter your Pickup & Drop addresses in Step 1 and confirm your booking to track live rider GPS, Pickup/Drop OTPs, and delivery status here.",
        track_btn_book_now = "Go to Step 1: Book Parcel",
        dialog_close = "Close",
        dialog_cancel = "Cancel",
        menu_logout_msg_title = "Logout of Quick Delivery?",
        menu_logout_msg_desc = "Are you sure you want to log out? You can sign back into your customer account anytime."
    )

    /**
     * Hindi calls the constructor directly rather than copying English, and names the same
     * parameters as englishStrings, so no value here falls back to English text. A parameter added
     * to DynamicUiStrings has to be named here as well. If it has no default this call will not
     * compile, and if it has one, Hindi gets that default instead of the English text the
     * copy-based languages would inherit. Its %s and %.0f patterns sit in the same values as in
     * English, so the same format arguments work for either language.
     */
    private fun hindiStrings() = DynamicUiStrings(
        lang = AppLanguage.HINDI,
        joinTabNew = "नया यूज़र • साइन अप",
        joinTabExist = "पुराना खाता • लॉगिन",
        joinSubtitleSignUp = "सही विवरण के साथ अपना %s खाता बनाएं",
        joinSubtitleSignIn = "अपने पंजीकृत %s खाते में लॉगिन करें",
        joinNameLabel = "पूरा नाम *",
        joinNamePlaceholder = "अपना पूरा नाम लिखें",
        joinPhoneLabel = "मोबाइल नंबर (10 अंक) *",
        joinPhonePlaceholder = "10 अंकों का मोबाइल नंबर लिखें",
        joinEmailLabel = "ईमेल पता *",
        joinIdentifierLabel = "मोबाइल नंबर या ईमेल पता *",
        joinIdentifierPlaceholder = "पंजीकृत 10-अंक फ़ोन या ईमेल",
        joinKeepSignedIn = "मुझे लॉगिन रखें",
        joinKeepSignedInDesc = "इस फ़ोन पर आपका सुरक्षित सेशन लॉगिन रहेगा।",
        joinKeepSignedInDescUnlock = "इस फ़ोन पर लॉगिन बनाए रखने के लिए चालू करें।",
        joinPrivacyAgreeLabel = "मैंने प्राइवेसी पॉलिसी और नियम व शर्तें पढ़ी और स्वीकार की हैं (अनिवार्य) *",
        joinViewPrivacyLink = "पूरी प्राइवेसी पॉलिसी, लोकेशन/कैमरा नियम और पार्सल सुरक्षा शर्तें पढ़ने के लिए टैप करें",
        joinAgreeWarning = "⚠️ साइन अप अनलॉक करने के लिए कृपया ऊपर प्राइवेसी पॉलिसी और शर्तों का बॉक्स चुनें।",
        joinSignUpBtn = "खाता बनाएं और आगे बढ़ें →",
        joinSignInBtn = "लॉगिन करें और आगे बढ़ें →",
        joinViewPrivacyInline = "पूरी प्राइवेसी पॉलिसी और सेवा की शर्तें देखें",
        permTitle = "आगे बढ़ने के लिए अनुमतियाँ आवश्यक हैं",
        permSubtitle = "%s की सभी सुविधाओं के लिए आवश्यक अनुमति दें",
        permLocationTitle = "सटीक लोकेशन (GPS)",
        permCameraTitle = "कैमरा अनुमति",
        permNotifTitle = "ऑर्डर अलर्ट और सूचनाएँ",
        permGrantAllBtn = "अनुमति दें और आगे बढ़ें →",
        topBarSlogan = "तेज़. आसान. सुरक्षित.",
        actionShareLink = "ऐप लिंक शेयर करें",
        actionMenu = "मेनू और भाषा (☰)",
        menuChangeLanguage = "भाषा बदलें",
        drawerHomeBooking = "होम और बुकिंग / ऑर्डर",
        drawerBookParcel = "पार्सल डिलीवरी बुक करें",
        drawerBookParcelDesc = "रूट, वाहन चुनें और पिकअप शेड्यूल करें",
        drawerTracking = "लाइव ट्रैकिंग और डिलीवरी",
        drawerLiveTrack = "लाइव ऑर्डर ट्रैकिंग",
        drawerLiveTrackDesc = "राइडर का लाइव GPS और OTP वेरिफ़िकेशन",
        drawerHistory = "हिस्ट्री",
        drawerOrderHistory = "ऑर्डर हिस्ट्री और रसीदें",
        drawerOrderHistoryDesc = "डिलीवरी दर्ज",
        drawerProfile = "प्रोफ़ाइल",
        drawerSupport = "सूचनाएँ और सहायता",
        drawerHelpSupport = "सहायता और सपोर्ट डेस्क",
        drawerHelpSupportDesc = "सपोर्ट टिकट भेजें और एडमिन का जवाब देखें",
        drawerFeedback = "सुझाव और फ़ीडबैक बॉक्स",
        drawerFeedbackDesc = "सीधे एडमिन को अपना सुझाव भेजें",
        drawerSettings = "सेटिंग्स, प्राइवेसी और खाता",
        drawerPrivacy = "प्राइवेसी पॉलिसी और शर्तें",
        drawerPrivacyDesc = "डेटा सुरक्षा और डिलीवरी की शर्तें",
        drawerLogout = "लॉगआउट",
        drawerDeleteAccount = "खाता और डेटा हटाएं",
        drawerDeleteAccountDesc = "इस डिवाइस से सेव प्रोफ़ाइल स्थायी रूप से हटाएं",
        tabBook = "1. पता/वाहन",
        tabPhoto = "2. फ़ोटो",
        tabTrack = "3. ट्रैक",
        tabHistory = "4. हिस्ट्री",
        route_form_title = "चरण 1 • पता और वाहन चुनें",
        route_form_subtitle = "शहर में घर-से-घर सुपरफास्ट पार्सल पिकअप",
        route_min_time = "मिनट में पिकअप",
        route_pickup_header_title = "पिकअप पता विवरण",
        route_pickup_header_subtitle = "अपना वर्तमान पता ऑटो-कैप्चर करें या नीचे लिखें",
        route_gps_captured_msg = "✅ GPS कैप्चर हो गया",
        route_auto_capture_btn_idle = "📍 मेरा वर्तमान पता ऑटो-कैप्चर करें",
        route_auto_capture_btn_loading = "आपका सटीक पता खोजा जा रहा है...",
        route_save_home = "घर",
        route_save_office = "ऑफ़िस",
        route_save_shop = "दुकान",
        route_save_other = "सेव करें",
        route_pickup_flat_label = "मकान / फ़्लैट नंबर *",
        route_pickup_building_label = "बिल्डिंग / सोसाइटी *",
        route_pickup_area_label = "पिकअप क्षेत्र / गली / इलाका *",
        route_pickup_pin_label = "पिन कोड *",
        route_pickup_landmark_label = "नज़दीकी पहचान (वैकल्पिक)",
        route_drop_header_title = "ड्रॉप (डिलीवरी) पता विवरण",
        route_drop_header_subtitle = "प्राप्तकर्ता का नाम और डिलीवरी पता लिखें",
        route_auto_capture_drop_btn_idle = "📍 पता ऑटो-कैप्चर करें",
        route_gps_captured_drop_msg = "✅ पता कैप्चर हो गया",
        route_auto_capture_drop_btn_loading = "खोज रहे हैं...",
        route_drop_receiver_name_label = "प्राप्तकर्ता का नाम *",
        route_drop_receiver_phone_label = "प्राप्तकर्ता का फ़ोन *",
        route_drop_area_label = "ड्रॉप क्षेत्र / गली / इलाका *",
        route_vehicle_select_header = "डिलीवरी वाहन चुनें",
        route_vehicle_select_sub = "बाइक → स्कूटर → ऑटो • तुरंत किराया",
        route_distance_km_desc = "किमी रूट",
        route_vehicle_bike = "बाइक",
        route_vehicle_scooter = "स्कूटर",
        route_vehicle_auto = "ऑटो",
        route_vehicle_inactive = "बंद है",
        route_parcel_info_header = "पार्सल श्रेणी और वज़न चुनें",
        route_parcel_weight_label = "वज़न (किग्रा • अधिकतम 20) *",
        route_parcel_weight_placeholder = "अधिकतम 20 किग्रा तक",
        route_parcel_note_label = "पार्सल विवरण *",
        route_parcel_note_placeholder = "अनिवार्य: पार्सल के अंदर क्या है लिखें",
        route_parcel_special_label = "डिलीवरी निर्देश (वैकल्पिक)",
        route_parcel_special_placeholder = "सीधे राइडर को दिखने वाले त्वरित निर्देश",
        route_repeat_last_btn = "पिछला ऑर्डर दोहराएं",
        route_fill_route_btn = "पता भरें",
        route_fare_banner_header = "लाइव ₹ किराया विवरण",
        route_fare_base = "बेस किराया",
        route_fare_distance = "दूरी शुल्क",
        route_fare_weight = "पार्सल वज़न शुल्क",
        route_fare_today = "5% GST और सुरक्षा शुल्क",
        promo_code_placeholder = "प्रोमो कोड लिखें",
        promo_code_apply = "लागू करें",
        promo_code_remove = "हटाएं",
        route_book_btn_next_step = "आगे बढ़ें: पार्सल फ़ोटो (चरण 2) ",
        route_book_btn_loading = "रूट जाँचा जा रहा है...",
        route_track_direct_btn = "सक्रिय ऑर्डर #%s लाइव ट्रैक देखें →",
        photo_screen_title = "चरण 2 • पार्सल फ़ोटो सत्यापन",
        photo_screen_subtitle = "सुरक्षित डिलीवरी के लिए पार्सल की फ़ोटो खींचें",
        photo_badge_safe = "सुरक्षित प्रमाण",
        photo_header = "पार्सल की फ़ोटो खींचें या जोड़ें",
        photo_success_title = "पार्सल फ़ोटो जुड़ गई और सत्यापित हुई",
        photo_success_desc = "इससे डिलीवरी पार्टनर को पार्सल का आकार समझने और नाज़ुक सामान सावधानी से संभालने में मदद मिलती है।",
        photo_camera_btn_idle = "पार्सल फ़ोटो खींचें (कैमरा)",
        photo_camera_btn_done = "दोबारा पार्सल फ़ोटो खींचें",
        photo_pay_method_label = "भुगतान का तरीका चुनें *",
        photo_pay_cash = "कैश (COD)",
        photo_upi_section_sub = "पसंदीदा UPI ऐप चुनें:",
        photo_payment_tip_section_header = "डिलीवरी पार्टनर को टिप दें (100% राइडर को मिलेगा)",
        photo_payment_tip_none = "कोई टिप नहीं",
        photo_confirm_btn = "समीक्षा करें और ऑर्डर बुक करें • ₹%.0f",
        track_active_order_header = "सक्रिय ऑर्डर",
        track_live_map_btn = "लाइव ट्रैक →",
        track_partner_assigned_waiting = "नज़दीकी राइडर पार्टनर के स्वीकार करने की प्रतीक्षा है...",
        track_view_invoice_btn = "GST बिल देखें",
        track_cancel_order_btn = "बुकिंग रद्द करें",
        track_empty_header = "कोई सक्रिय ऑर्डर ट्रैक नहीं हो रहा है",
        track_empty_desc = "लाइव राइडर GPS, पिकअप/ड्रॉप OTP और डिलीवरी स्थिति देखने के लिए चरण 1 में ऑर्डर बुक करें।",
        track_btn_book_now = "चरण 1 पर जाएं: पार्सल बुक करें",
        dialog_close = "बंद करें",
        dialog_cancel = "रद्द करें",
        menu_logout_msg_title = "Quick Delivery से लॉगआउट करें?",
        menu_logout_msg_desc = "क्या आप वाकई लॉगआउट करना चाहते हैं? आप कभी भी दोबारा लॉगिन कर सकते हैं।"
    )

    /**
     * Marathi starts from a new English set and overrides 34 values, the most of the copy-based
     * builders. It is the only copy-based builder that also translates the sign-up and sign-in
     * subtitles, the help and privacy drawer entries, and the camera button. Everything else stays
     * English, including permTitle, the fare lines and dialog_cancel, so one screen can mix both.
     * For example, joinNameLabel appears in Marathi above the English placeholder "Enter your full
     * name". The translated subtitles keep their %s, so the same argument fills them.
     */
    private fun marathiStrings() = englishStrings().copy(
        lang = AppLanguage.MARATHI,
        joinTabNew = "नवीन वापरकर्ता • साइन अप",
        joinTabExist = "नोंदणीकृत • लॉगिन",
        joinSubtitleSignUp = "खऱ्या माहितीसह तुमचे %s खाते तयार करा",
        joinSubtitleSignIn = "तुमच्या नोंदणीकृत %s खात्यात लॉगिन करा",
        joinNameLabel = "पूर्ण नाव *",
        joinPhoneLabel = "मोबाईल नंबर (10 अंकी) *",
        joinEmailLabel = "ईमेल पत्ता *",
        joinKeepSignedIn = "मला लॉगिन ठेवा",
        joinSignUpBtn = "खाते तयार करा व पुढे जा →",
        joinSignInBtn = "लॉगिन करा व पुढे जा →",
        actionMenu = "मेनू आणि भाषा (☰)",
        drawerBookParcel = "पार्सल डिलिव्हरी बुक करा",
        drawerLiveTrack = "लाइव्ह ऑर्डर ट्रॅकिंग",
        drawerOrderHistory = "ऑर्डर हिस्ट्री आणि पावत्या",
        drawerHelpSupport = "मदत आणि सपोर्ट डेस्क",
        drawerPrivacy = "प्रायव्हसी पॉलिसी आणि नियम",
        drawerLogout = "लॉगआउट",
        tabBook = "1. पत्ता",
        tabPhoto = "2. फोटो",
        tabTrack = "3. ट्रॅक",
        tabHistory = "4. हिस्ट्री",
        route_form_title = "पायरी 1 • पत्ता आणि वाहन",
        route_pickup_header_title = "पिकअप पत्ता तपशील",
        route_auto_capture_btn_idle = "📍 माझा सध्याचा पत्ता ऑटो-कॅप्चर करा",
        route_drop_header_title = "ड्रॉप (डिलिव्हरी) पत्ता तपशील",
        route_vehicle_select_header = "डिलिव्हरी वाहन निवडा",
        route_vehicle_bike = "बाईक",
        route_vehicle_scooter = "स्कूटर",
        route_vehicle_auto = "ऑटो",
        route_book_btn_next_step = "पुढे: पार्सल फोटो (पायरी 2) ",
        photo_screen_title = "पायरी 2 • पार्सल फोटो पडताळणी",
        photo_camera_btn_idle = "पार्सल फोटो काढा (कॅमेरा)",
        photo_pay_method_label = "पेमेंट पद्धत निवडा *",
        photo_confirm_btn = "तपासा आणि बुकिंग कन्फर्म करा • ₹%.0f"
    )

    /**
     * Gujarati overrides 29 values. These are the 23 that Tamil, Telugu, Bengali and Kannada also
     * override, plus joinKeepSignedIn, the three vehicle names, photo_screen_title and
     * photo_pay_method_label. Its sign-up and sign-in subtitles are not overridden, so they stay
     * English with their %s pattern intact. photo_confirm_btn keeps ₹%.0f, so a numeric argument
     * formats exactly as it does in English.
     */
    private fun gujaratiStrings() = englishStrings().copy(
        lang = AppLanguage.GUJARATI,
        joinTabNew = "નવો યુઝર • સાઇન અપ",
        joinTabExist = "જૂનું ખાતું • લૉગિન",
        joinNameLabel = "પૂરું નામ *",
        joinPhoneLabel = "મોબાઇલ નંબર (10 અંક) *",
        joinEmailLabel = "ઈમેલ સરનામું *",
        joinKeepSignedIn = "મને લૉગિન રાખો",
        joinSignUpBtn = "ખાતું બનાવો અને આગળ વધો →",
        joinSignInBtn = "લૉગિન કરો અને આગળ વધો →",
        actionMenu = "મેનુ અને ભાષા (☰)",
        drawerBookParcel = "પાર્સલ ડિલિવરી બુક કરો",
        drawerLiveTrack = "લાઇવ ઓર્ડર ટ્રેકિંગ",
        drawerOrderHistory = "ઓર્ડર હિસ્ટ્રી અને રસીદ",
        drawerLogout = "લૉગઆઉટ",
        tabBook = "1. રૂટ",
        tabPhoto = "2. ફોટો",
        tabTrack = "3. ટ્રેક",
        tabHistory = "4. હિસ્ટ્રી",
        route_form_title = "પગલું 1 • સરનામું અને વાહન",
        route_pickup_header_title = "પિકઅપ સરનામું વિગતો",
        route_auto_capture_btn_idle = "📍 મારું હાલનું સરનામું ઓટો-કેપ્ચર કરો",
        route_drop_header_title = "ડ્રોપ સરનામું વિગતો",
        route_vehicle_select_header = "ડિલિવરી વાહન પસંદ કરો",
        route_vehicle_bike = "બાઇક",
        route_vehicle_scooter = "સ્કૂટર",
        route_vehicle_auto = "ઓટો",
        route_book_btn_next_step = "આગળ: પાર્સલ ફોટો (પગલું 2) ",
        photo_screen_title = "પગલું 2 • પાર્સલ ફોટો ચકાસણી",
        photo_pay_method_label = "પેમેન્ટ પદ્ધતિ પસંદ કરો *",
        photo_confirm_btn = "બુકિંગ કન્ફર્મ કરો • ₹%.0f"
    )

    /**
     * Tamil overrides 23 values, the same names that Telugu, Bengali and Kannada override. They
     * cover the join form labels and buttons, the menu, four drawer entries, the four tab titles,
     * five step-one labels, the next-step button and the confirm button. Vehicle names stay
     * "Bike", "Scooter" and "Auto" under a Tamil vehicle heading. joinKeepSignedIn, all
     * placeholders and the whole permission screen show English. The confirm button keeps ₹%.0f.
     */
    private fun tamilStrings() = englishStrings().copy(
        lang = AppLanguage.TAMIL,
        joinTabNew = "புதிய பயனர் • பதிவு",
        joinTabExist = "உள்நுழைக",
        joinNameLabel = "முழு பெயர் *",
        joinPhoneLabel = "மொபைல் எண் (10 இலக்கம்) *",
        joinEmailLabel = "மின்னஞ்சல் *",
        joinSignUpBtn = "கணக்கை உருவாக்கி தொடரவும் →",
        joinSignInBtn = "உள்நுழைந்து தொடரவும் →",
        actionMenu = "மெனு & மொழி (☰)",
        drawerBookParcel = "பார்சல் டெலிவரி முன்பதிவு",
        drawerLiveTrack = "நேரலை ஆர்டர் கண்காணிப்பு",
        drawerOrderHistory = "ஆர்டர் வரலாறு & ரசீதுகள்",
        drawerLogout = "வெளியேறு",
        tabBook = "1. வழி",
        tabPhoto = "2. படம்",
        tabTrack = "3. நிலை",
        tabHistory = "4. வரலாறு",
        route_form_title = "படி 1 • முகவரி & வாகனம்",
        route_pickup_header_title = "பிக்அப் முகவரி விவரங்கள்",
        route_auto_capture_btn_idle = "📍 தற்போதைய முகவரியை எடுக்கவும்",
        route_drop_header_title = "டெலிவரி முகவரி விவரங்கள்",
        route_vehicle_select_header = "டெலிவரி வாகனத்தைத் தேர்ந்தெடுக்கவும்",
        route_book_btn_next_step = "அடுத்து: பார்சல் படம் (படி 2) ",
        photo_confirm_btn = "சரிபார்த்து முன்பதிவு செய்யவும் • ₹%.0f"
    )

    /**
     * Telugu overrides the same 23 names as Tamil. A value added to the Tamil list but not here
     * would show in English in Telugu only, so the four short builders need to change together to
     * stay equally translated. route_book_btn_next_step keeps its trailing space and
     * photo_confirm_btn keeps its ₹%.0f.
     */
    private fun teluguStrings() = englishStrings().copy(
        lang = AppLanguage.TELUGU,
        joinTabNew = "కొత్త యూజర్ • సైన్ అప్",
        joinTabExist = "లాగిన్ అవ్వండి",
        joinNameLabel = "పూర్తి పేరు *",
        joinPhoneLabel = "మొబైల్ నంబర్ (10 అంకెలు) *",
        joinEmailLabel = "ఇమెయిల్ *",
        joinSignUpBtn = "ఖాతా సృష్టించి కొనసాగండి →",
        joinSignInBtn = "లాగిన్ చేసి కొనసాగండి →",
        actionMenu = "మెను & భాష (☰)",
        drawerBookParcel = "పార్శిల్ డెలివరీ బుక్ చేయండి",
        drawerLiveTrack = "లైవ్ ఆర్డర్ ట్రాకింగ్",
        drawerOrderHistory = "ఆర్డర్ హిస్టరీ & రసీదులు",
        drawerLogout = "లాగ్ అవుట్",
        tabBook = "1. రూట్",
        tabPhoto = "2. ఫోటో",
        tabTrack = "3. ట్రాక్",
        tabHistory = "4. హిస్టరీ",
        route_form_title = "దశ 1 • చిరునామా & వాహనం",
        route_pickup_header_title = "పికప్ చిరునామా వివరాలు",
        route_auto_capture_btn_idle = "📍 ప్రస్తుత చిరునామాను ఆటో-క్యాప్చర్ చేయండి",
        route_drop_header_title = "డ్రాప్ చిరునామా వివరాలు",
        route_vehicle_select_header = "డెలివరీ వాహనాన్ని ఎంచుకోండి",
        route_book_btn_next_step = "తదుపరి: పార్శిల్ ఫోటో (దశ 2) ",
        photo_confirm_btn = "సమీక్షించి బుక్ చేయండి • ₹%.0f"
    )

    /**
     * Bengali follows the same 23-name override list as Tamil and Telugu. Its joinTabExist is a
     * single sign-in phrase, without the bullet separator that joinTabNew and the English tab use.
     * Every value it omits comes from the English set built just before the copy, such as the join
     * placeholders, the permission titles and the track screen text.
     */
    private fun bengaliStrings() = englishStrings().copy(
        lang = AppLanguage.BENGALI,
        joinTabNew = "নতুন ইউজার • সাইন আপ",
        joinTabExist = "সাইন ইন করুন",
        joinNameLabel = "পুরো নাম *",
        joinPhoneLabel = "মোবাইল নম্বর (10 সংখ্যা) *",
        joinEmailLabel = "ইমেল ঠিকানা *",
        joinSignUpBtn = "অ্যাকাউন্ট তৈরি করে এগোন →",
        joinSignInBtn = "সাইন ইন করে এগোন →",
        actionMenu = "মেনু ও ভাষা (☰)",
        drawerBookParcel = "পার্সেল ডেলিভারি বুক করুন",
        drawerLiveTrack = "লাইভ অর্ডার ট্র্যাকিং",
        drawerOrderHistory = "অর্ডার হিস্ট্রি ও রসিদ",
        drawerLogout = "লগআউট",
        tabBook = "1. রুট",
        tabPhoto = "2. ছবি",
        tabTrack = "3. ট্র্যাক",
        tabHistory = "4. হিস্ট্রি",
        route_form_title = "ধাপ 1 • ঠিকানা ও গাড়ি",
        route_pickup_header_title = "পিকআপ ঠিকানার বিবরণ",
        route_auto_capture_btn_idle = "📍 বর্তমান ঠিকানা অটো-ক্যাপচার করুন",
        route_drop_header_title = "ড্রপ ঠিকানার বিবরণ",
        route_vehicle_select_header = "ডেলিভারি গাড়ি নির্বাচন করুন",
        route_book_btn_next_step = "পরবর্তী: পার্সেল ছবি (ধাপ 2) ",
        photo_confirm_btn = "বুকিং কনফার্ম করুন • ₹%.0f"
    )

    /**
     * Kannada is the last copy-based builder and overrides the same 23 names as Tamil, Telugu and
     * Bengali. As with them, the vehicle names stay "Bike", "Scooter" and "Auto" and the
     * permission screen stays English. Its photo_confirm_btn keeps ₹%.0f, so a numeric argument
     * formats as in English; for example, 89.4 gives ₹89.
     */
    private fun kannadaStrings() = englishStrings().copy(
        lang = AppLanguage.KANNADA,
        joinTabNew = "ಹೊಸ ಬಳಕೆದಾರ • ಸೈನ್ ಅಪ್",
        joinTabExist = "ಲಾಗಿನ್ ಮಾಡಿ",
        joinNameLabel = "ಪೂರ್ಣ ಹೆಸರು *",
        joinPhoneLabel = "ಮೊಬೈಲ್ ಸಂಖ್ಯೆ (10 ಅಂಕಿ) *",
        joinEmailLabel = "ಇಮೇಲ್ ವಿಳಾಸ *",
        joinSignUpBtn = "ಖಾತೆ ರಚಿಸಿ ಮುಂದುವರಿಸಿ →",
        joinSignInBtn = "ಲಾಗಿನ್ ಮಾಡಿ ಮುಂದುವರಿಸಿ →",
        actionMenu = "ಮೆನು ಮತ್ತು ಭಾಷೆ (☰)",
        drawerBookParcel = "ಪಾರ್ಸೆಲ್ ಡೆಲಿವರಿ ಬುಕ್ ಮಾಡಿ",
        drawerLiveTrack = "ಲೈವ್ ಆರ್ಡರ್ ಟ್ರ್ಯಾಕಿಂಗ್",
        drawerOrderHistory = "ಆರ್ಡರ್ ಇತಿಹಾಸ ಮತ್ತು ರಸೀದಿ",
        drawerLogout = "ಲಾಗ್ ಔಟ್",
        tabBook = "1. ಮಾರ್ಗ",
        tabPhoto = "2. ಫೋಟೋ",
        tabTrack = "3. ಟ್ರ್ಯಾಕ್",
        tabHistory = "4. ಇತಿಹಾಸ",
        route_form_title = "ಹಂತ 1 • ವಿಳಾಸ ಮತ್ತು ವಾಹನ",
        route_pickup_header_title = "ಪಿಕಪ್ ವಿಳಾಸ ವಿವರಗಳು",
        route_auto_capture_btn_idle = "📍 ಪ್ರಸ್ತುತ ವಿಳಾಸವನ್ನು ಆಟೋ-ಕ್ಯಾಪ್ಚರ್ ಮಾಡಿ",
        route_drop_header_title = "ಡ್ರಾಪ್ ವಿಳಾಸ ವಿವರಗಳು",
        route_vehicle_select_header = "ಡೆಲಿವರಿ ವಾಹನವನ್ನು ಆಯ್ಕೆಮಾಡಿ",
        route_book_btn_next_step = "ಮುಂದೆ: ಪಾರ್ಸೆಲ್ ಫೋಟೋ (ಹಂತ 2) ",
        photo_confirm_btn = "ಪರಿಶೀಲಿಸಿ ಬುಕ್ ಮಾಡಿ • ₹%.0f"
    )
}
