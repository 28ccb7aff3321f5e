/*
 * Shows a fixed privacy policy on its own screen, with a back button that leaves it. On creation
 * the activity sets its layout, records one tracking event, wires the back button, and fills a
 * text view and a custom top bar. The whole policy is a string literal kept in this class. Only
 * the title is read from string resources. The calls in onCreate must keep their order, because
 * each view lookup depends on the layout being set first, and the class keeps no state of its own
 * between calls.
 */
package com.garreno.readability.settings.privacypolicy

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.garreno.readability.R
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar

/**
 * The class declares no fields. Everything it shows lives in the views of the inflated layout, so
 * each time the activity is created, onCreate rebuilds the same listener and the same text from
 * nothing.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * The bundle is only passed to the superclass. This method reads nothing from it, so the
     * screen comes out the same whether it starts fresh or is being restored, and there is no
     * user-entered state here that would need saving.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity sets up its compatibility support in its own onCreate, so this call
        // has to come before setContentView and before any view lookup below. Moving it later
        // breaks the usual AppCompat setup order.
        super.onCreate(savedInstanceState)
        // Every findViewById call below searches this layout. It must therefore contain an
        // ImageView with id back_button, a TextView with id privacy_policy_text and a CustomTopBar
        // with id privacy_policy_toolbar. If an id is missing, the lookup returns null and the
        // member call on it throws a NullPointerException. If a view has another type, the typed
        // lookup fails with a ClassCastException.
        setContentView(R.layout.activity_privacy_policy)
        // This runs on every call of onCreate. A screen that is recreated, not only one newly
        // opened from the menu, records the event again. The event name is a plain literal, so
        // renaming it here changes what gets recorded for this screen.
        TrackingHelper.trackEvent("parent_mode_menu_privacy_policy")

        // The back control is an ImageView, not a Button. Setting a click listener on a View also
        // makes it clickable, so no clickable attribute is needed in the layout for the tap to
        // register.
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            // This class registers no back callback, so the tap goes through the activity's normal
            // back handling. That is the same path the system back gesture takes: it finishes this
            // activity and returns to the previous screen in the task. Changing it to a direct
            // finish() would skip any back handling added to the activity later.
            onBackPressed()
        }
        val formattedText = "Readability Privacy Policy \n" +
                "Last Updated: January 3, 2020 \n\n" +
                "This Privacy Policy discloses our privacy practices and the possible uses of the information that we gather via www.app.example, Readability Mobile Apps, and via other submissions by you to Readability (together, the “Site and Services”). By using the Site and Services you consent to the terms of this Privacy Policy. If you do not agree to the terms and conditions of this Privacy Policy, including having your personally identifiable information (“Personal Information” as defined below) used in any of the ways described in this Privacy Policy, you may not be able to use certain parts or features of our Site and Services, and in some instances, this may necessitate the revocation of your membership. Readability may update this Privacy Policy from time-to-time in our sole discretion. It is your responsibility to review the Privacy Policy for any changes each time that you use the Site and Services and you are bound by such changes. Use of the Site and Services by you following us posting a new privacy policy on our Site constitutes your acceptance of the Privacy Policy as modified. \n" +
                "This Privacy Policy applies to the entire Readability family of products and services, such as our online services, our mobile apps, and other Readability products or services. \n\n" +
                "\nInformation Collected \n" +
                "Readability collects information on our users in various ways, such as, by your voluntary submissions, participation in services provided via the Site and Services, from third parties and through cookie and other tracking technology. Readability collects the following information: \n" +
                "\n" +
                "\n" +
                "1. Personal Information \n" +
                "\n" +
                "\"Personal Information\" refers to information that tells us specifically who you are, such as your name, phone number, email, postal address, and possibly information relating to certain support or customer service issues. In many cases, we need this information to provide to you many of the services that you may have requested. \n" +
                "\n" +
                "2. Submission of Reviews, Ratings, and Comments\n" +
                " \n" +
                "We collect information that you voluntarily provide as part of our Site and Services, including messages, posts, comments, responses, reviews, and ratings you submit through the Site and Services, (\"User Generated Content\"). Readability may in our sole discretion share your User Generated Content with others such as your reviews. If you do not want certain information shared with others, you should not submit User Generated Content, or should not submit User Generated Content that contains information or Personal Information you do not want shared in this manner. Once You have submitted User Generated Content, we reserve the right to publish it in any medium to others. \n" +
                "\n" +
                "\n" +
                "3. Aggregate Information \n" +
                " We may collect general, non-personal, statistical information about the use of the Site and Services, such as how many visitors visit a specific page on the Site, how long they stay on that page, and which hyperlinks, if any, they click on. This information represents a generic overview of our users, including their collective viewing habits, and allows us and other third parties to modify information, promotions, offers and/or discounts on products and services based on user traffic and behavior. We collect this information through the use of technologies such as 'cookies' and web beacons, which are discussed in greater detail below. We collect this information in order to help enhance the Site and Services to make for a better visitor experience. \n" +
                "\n" +
                "4. Third Party Information \n" +
                "\n" +
                "We may supplement information you provide to us with information from other sources, such as information to validate or update your address, payment card or other demographic and lifestyle information. We use this information to help us maintain the accuracy of the information we collect, to enable us to fulfill our products and services, to target our communications so that we can inform you of products, services and offers that may be of interest, and for internal business analysis or other business purposes consistent with our mission. \n" +
                "\n" +
                "5. Cookies \n" +
                "\n" +
                "Tracking technologies may record information such as Internet domain and host names; Internet protocol (IP) addresses; browser software and operating system types; clickstream patterns; and dates and times that our Site and Services are accessed. An IP address is a number that is automatically assigned to your computer whenever you are surfing the web. Web servers, the computers that 'serve up' webpages, automatically identify your computer by its IP address. The Site and Services may also use technology called \"tracer tags\". These may also be referred to as \"Pixels\", \"Clear GIFs\" or \"Web Beacons\". This technology allows us to understand which pages you visit on our Site and other ways you interact with our Site and Services, such as purchases made through the Site and Services. These tracer tags are used to help us to optimize and tailor our Site and Services for you and other users of our Site and Services. We may link the information we record using tracking technologies to Personal Information we collect. \n" +
                "\n" +
                "6. Other Tracking Technologies\n" +
                " Tracking technologies may record information such as Internet domain and host names; Internet protocol (IP) addresses; browser software and operating system types; clickstream patterns; and dates and times that our Site and Services are accessed. An IP address is a number that is automatically assigned to your computer whenever you are surfing the web. Web servers, the computers that 'serve up' webpages, automatically identify your computer by its IP address. The Site and Services may also use technology called \"tracer tags\". These may also be referred to as \"Pixels\", \"Clear GIFs\" or \"Web Beacons\". This technology allows us to understand which pages you visit on our Site and other ways you interact with our Site and Services, such as purchases made through the Site and Services. These tracer tags are used to help us to optimize and tailor our Site and Services for you and other users of our Site and Services. We may link the information we record using tracking technologies to Personal Information we collect. \n" +
                "\n" +
                "Use of Information \n" +
                "The information Readability Tutor collects is used in a variety of ways, including \n" +
                "1. for internal review; \n" +
                "2. to improve the Site and Services; \n" +
                "3. to optimize third-party offers of products and/or services; \n" +
                "4. to verify the legitimacy of reviews and ratings; \n" +
                "5. to notify you about updates to the Site and Services; \n" +
                "6. to let you know about products, services, and promotions that you may be interested in; \n" +
                "7. to get reviews and ratings; \n" +
                "8. for our marketing purposes; \n" +
                "9. to fulfill and provide products and services, including personalized or enhanced services, requested by you; and \n" +
                "10. internal business analysis or other business purposes consistent with our mission; and to carry out other purposes that are disclosed to you. \n" +
                "\n" +
                "Disclosures and Transfers of Information We do not disclose Personal Information to third parties, except when one or more of the following conditions is true \n" +
                "1. We have your permission to make the disclosure; \n" +
                "2. The disclosure is necessary for the purpose for which the personal information was obtained; \n" +
                "3. The disclosure is to financial service providers in order to fulfill and carry out the purchase and provision of goods and services requested by you; \n" +
                "4. The disclosure is permitted by relevant law; \n" +
                "5. The Personal Information to be disclosed is otherwise publicly available in accordance with the applicable law; \n" +
                "6. The disclosure is reasonably related to the sale or other disposition of all or part of our business or assets; \n" +
                "7. The disclosure is for our own marketing purposes, or, with your authorization, for the marketing purposes of third parties; \n" +
                "8. The party to whom the disclosure is made controls, is controlled by, or is under common control with Readability; \n" +
                "9. The disclosure is in our sole discretion necessary for the establishment or maintenance of legal claims or legal compliance, to satisfy any law, regulation, subpoena or government request, or in connection with litigation; \n" +
                "10. The disclosure is in our sole discretion necessary or appropriate to prevent harm, fraud, financial loss, or in connection with an investigation of actual or suspected illegal activities; \n" +
                "11. The disclosure is in our sole discretion about users who are in violation of the Readability Terms of Use; or \n" +
                "12. The disclosure is to outside businesses to perform certain services for us, such as maintaining our Site and Services, mailing lists, delivering products and services, providing marketing assistance, and data analysis (\"Administrative Service Providers\"), including Administrative Service Providers outside the country or jurisdiction in which you reside. \n" +
                "\n" +
                "If Readability becomes aware that any outside party is improperly using or disclosing Personal Information, it will notify that outside party and request that it take reasonable steps to cease such use or disclosure. \n" +
                "We may provide certain Personal Information as a service to others for their marketing purposes. We may also disclose your name and address to Service Providers when you submit User Generated Content relating to those Service Providers. If you properly notify us that you no longer want us to share your Personal Information, we will cease sharing your Personal Information. \n" +
                "We may also disclose aggregate visitor data in order to describe the use of the Site and Services to our existing or potential business partners or other third parties, or in response to a government request. We may also share aggregated demographic and preference data with third parties to enable the provision of targeted information, promotions, offers and/or discounts on products and services. \n" +
                "\n" +
                "\n" +
                "Data Security, Integrity, and Access \n" +
                "\n" +
                "The Personal Information we collect is stored within databases that we control directly or through our Administrative Service Providers. As we deem appropriate and as required by the applicable law, we use appropriate security measures, including physical, organizational and technical protections, such as firewalls, to protect your Personal Information against accidental, unlawful or unauthorized destruction, loss, alteration, access, disclosure or use. We also use encryption technology to protect credit card and password information. However, since no security system is impenetrable, we cannot guarantee the security of our databases, nor can we guarantee that information you supply will not be intercepted while being transmitted to us over the Internet. We retain Personal Information that we collect only as long as reasonably necessary to fulfill the purposes for which it was collected or to otherwise meet any legal requirements. \n" +
                "Your information may be transferred to, and maintained on, computers located outside of your state, province/territory, or country where the privacy laws may not be as protective as those where you live. If you are located outside the United States and choose to provide information to us, please be aware that we transfer Personal Information to the United States and process and store it there. As a result, this information may be subject to access requests from governments, courts, law enforcement officials and national security authorities in the United States according to its laws. By submitting your Personal Information, you consent to having your personal data transferred to, processed, and stored in the United States. Readability may assign you a user ID and a password as part of your participation and access to the Site and Services. Your user ID and password may only be used by you and the members of your household. You may not share your user ID and password with anyone else, and you are solely responsible for maintaining and protecting the confidentiality of your user ID and password. You are fully responsible for all activities that occur under your user ID and password. You can access and update your login information under mange profile, as well as you can delete your personal data from Settings -> Data Management.\n" +
                "\n" +
                "\n" +
                "\n" +
                "Third Party Websites and Links \n" +
                "\n" +
                "Readability would like to inform you that anytime you click on links (including advertising banners), which take you to third party websites, you will be subject to the third parties' privacy policies. Readability expressly disclaims any and all liability for the actions of third parties, including but without limitation to actions relating to the use and/or disclosure of Personal Information by third parties. Our Site and Services may contain links to other sites operated by third parties. Readability does not control such other sites and is not responsible for their content, their privacy policies, or their use of Personal Information. Readability's inclusion of such links does not, by itself, imply any endorsement of the content on such sites or of their owners or operators except as disclosed on the Site and Services. Any information submitted by you directly to these third parties is subject to that third party's privacy policy. \n" +
                "\n" +
                "\n" +
                "Children's Privacy \n" +
                "Readability does not permit children under the age of 13 (a “Child” or “Children”) to create an account without the consent and at the direction of a Parent. Please contact us at support@app.example if you believe we have inadvertently collected information from a child under 13 without parental consent so that we may delete the information as soon as possible. Children under 13 may create an account with the parent’s consent. Please see the Children’s Privacy Policy to learn more about how Readability collects, uses and shares information associated with Child accounts. \n" +
                "\n" +
                "\n" +
                "How To Contact us \n" +
                "All requests, questions, concerns, or complaints about your Personal Information or this Privacy Policy, please contact our Privacy Officer by mail or email at the following:\n" +
                "\n" +
                "\n" +
                "\n" +
                "Readability \n" +
                "\n" +
                "100 Example Road, Suite 1\n" +
                "Phone: (555) 010 0100 \n" +
                "E-mail: info@app.example \n" +
                "Fax: (555) 010-0199 \n" +
                "\n" +
                "We welcome your questions and comments \n" +
                "\n" +
                "\n" +
                "Readability Tutor Children’s Privacy Policy Readability is committed to protecting children’s privacy. Readability does not knowingly permit children who are less than 13 years of age (“Child Users”) to register directly for our Site and Services without consent of a Parent or Guardian. If Readability learns that Personal Information of a Child User has been collected on our Site or Service without parental consent, then Readability will take appropriate steps to delete this information. If you are a parent or guardian (“Parent”) and discover that your child under the age of 13 has a registered account with our Site and Services without your consent, please alert Readability support@app.example and request that we delete that child’s personal information from our systems. \n" +
                "\n" +
                "\n" +
                "How children use our Site or Service. A parent or guardian must create a Parent Account on the Site or Services and the create Child User’s account by clicking on add Child link in the Site or Service. Parent Accounts control the settings and functionality of the Child account. The Parent can maintain the Child’s Account, and/or can enable additional functionality and features, if desired. Parents can revoke a Child User’s permissions to use the Service at any time by deleting the account. \n" +
                "\n" +
                "What information do we collect from a Child User? \n" +
                "We collect Parent’s email address when the Parent registers for the Service, as well as Child’s username, birthdate, and any personal information a Parent adds to a Child User’s account. We collect information about the Child User’s use of the Service (readings completed, accuracy, speed, reading recordings etc.) as well as content the Child posts to the Service if such functionality is enabled by the Parent. We also collect usage and device information, as described in our Privacy Policy. We use this information to provide the Service to the Child User and for the purposes described in in our Privacy Policy’s section Use of Information. We use the Parent’s email address to communicate messages about the account. \n" +
                "\n" +
                "\n" +
                "How do we disclose information relating to a Child User? \n" +
                "Username and progress information, along with any personal information the Parent added to the Child’s profile, is available to the child and the parent. Parents may also enable additional data sharing features through a Parent Account, for example, by enabling the Child User to post content (e.g., stories, reviews, questions, answers) to the Site or Service. Parents that enable content-posting features should be aware that a Child User could post personally identifiable information in free-form content on the Service, and should monitor the Child User’s posts and delete personal information if needed. We may also disclose personal information of Child Users for business purposes, as described in the Privacy Policy section “Disclosures and Transfers of Information” \n" +
                "\n" +
                "\n" +
                "Third party tracking and online advertising Readability does not display any targeted advertising on the Site or Service. We do not disclose personal information of Child Users for direct marketing purposes or for targeted advertising purposes. While we do permit third party advertising partners to operate on our Service for the purpose of retargeting, analytics and attribution services (See our Privacy Policy section Cookies and Other Tracking Technologies). \n" +
                "\n" +
                "\n" +
                "How to access, modify, and delete your Child’s personal information. As a Parent, you have the ability to access control information about your Child User in the Parent Account. To stop future collection or use of your child’s Personal Information, you can delete your Child User’s Account.\n" +
                "\n" +
                "\n" +
                ""

        // Assigning a Kotlin String to text calls setText once with the whole policy. This code
        // sets no wrapping, scrolling, movement method or font for the view, so those all come
        // from the layout, including whether the text can be scrolled. Because the string has no
        // spans or link handling, the email addresses and web address in it are not turned into
        // tappable links by this line.
        findViewById<TextView>(R.id.privacy_policy_text).text = formattedText
        // The title goes through getString, so it is looked up in the current locale's resources
        // and can be translated. The body text above is always the fixed literal. The call happens
        // after the text is set, but the two steps do not depend on each other; both only need
        // setContentView to have run first.
        findViewById<CustomTopBar>(R.id.privacy_policy_toolbar).setTitle(getString(R.string.privacy_policy))
    }
}
