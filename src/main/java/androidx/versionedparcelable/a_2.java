package androidx.versionedparcelable;

import android.os.Parcelable;
import android.support.annotation.RestrictTo;

/**
 * Field-by-field parcel writer/reader; b_2 backs it with an android.os.Parcel.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class a_2 {
   // Closes the current field, patching its size header
   public abstract void a();

   public abstract void a(Parcelable parcelable);

   public abstract void a(String value);

   // Writes a length (-1 for null) and the bytes
   public abstract void a(byte[] bytes);

   // Moves to the field with this id; false if there is none
   public abstract boolean a(int fieldId);

   // A reader/writer for the nested region at the current position
   protected abstract a_2 b();

   // Starts a field with this id, closing the previous one
   public abstract void b(int key);

   public abstract void c(int value);

   public abstract byte[] d();

   public abstract int e();

   public abstract <T extends Parcelable> T f();

   public abstract String g();
}
