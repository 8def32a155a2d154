// Stand-in for androidx.core's ActivityCompat, which no registry here serves: only the member that
// the project calls, answered by the context's own permission check.
package androidx.core.app

import android.content.Context
import android.os.Process

object ActivityCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
    }
}
