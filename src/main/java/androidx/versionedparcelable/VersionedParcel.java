package androidx.versionedparcelable;

import android.os.Parcelable;
import android.support.annotation.RestrictTo;

/**
 * Field-by-field parcel writer/reader; VersionedParcelParcel backs it with an android.os.Parcel.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class VersionedParcel {
   // Closes the current field, patching its size header
   public abstract void closeField();

   public abstract void writeParcelable(Parcelable parcelable);

   public abstract void writeString(String value);

   // Writes a length (-1 for null) and the bytes
   public abstract void writeByteArray(byte[] bytes);

   // Moves to the field with this id; false if there is none
   public abstract boolean readField(int fieldId);

   // A reader/writer for the nested region at the current position
   protected abstract VersionedParcel createSubParcel();

   // Starts a field with this id, closing the previous one
   public abstract void setOutputField(int key);

   public abstract void writeInt(int value);

   public abstract byte[] readByteArray();

   public abstract int readInt();

   public abstract <T extends Parcelable> T readParcelable();

   public abstract String readString();
}
