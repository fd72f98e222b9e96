// Stand-in for the Ayla SDK's Change.
package com.garbelia.aylasdk.change;

public class Change {
}
