// Stand-in for an outside library's parcelable key (CompatApis.getParcelableCompat): no fields.
package parcel

import android.os.Parcel
import android.os.Parcelable

class ParcelableKey : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
}
