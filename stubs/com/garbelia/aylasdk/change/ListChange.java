// Stand-in for the Ayla SDK's ListChange.
package com.garbelia.aylasdk.change;

public class ListChange extends Change {
}
