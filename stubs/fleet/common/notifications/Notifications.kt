// Stand-in for the host's shared notifications, kept where the host can show them and act on them.
package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.ChangeScope

interface SharedNotificationPayload : Entity

val sharedNotifications = mutableListOf<SharedNotificationPayload>()

fun ChangeScope.sharedNotification(payload: SharedNotificationPayload) {
  sharedNotifications += payload
}
