/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package sg.bigo.ads

enum class ConsentOptions { GDPR, CCPA }
