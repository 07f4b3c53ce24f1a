/*
 * Writes fields 1, 2 and 5 into one Parcel, rewinds it, and reads it back through a second wrapper
 * by field id. The reader jumps straight from field 1 to field 5 and reports false for id 7, which
 * was never written.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelParcelTest {

   @Test
   public void fieldsReadBackById() {
      Parcel parcel = Parcel.obtain();
      VersionedParcelParcel out = new VersionedParcelParcel(parcel);
      out.setOutputField(1);
      out.writeInt(42);
      out.setOutputField(2);
      out.writeString("name");
      out.setOutputField(5);
      out.writeByteArray(new byte[] {3, 1, 4});
      // Ends field 5 before the parcel is rewound; fields 1 and 2 are followed by a further
      // setOutputField call instead.
      out.closeField();

      // Rewinds so the reader starts at the first field header rather than after the written data.
      parcel.setDataPosition(0);
      VersionedParcelParcel in = new VersionedParcelParcel(parcel);
      assertTrue(in.readField(1));
      assertEquals(42, in.readInt());
      // Field 2 is skipped by its size header.
      assertTrue(in.readField(5));
      assertArrayEquals(new byte[] {3, 1, 4}, in.readByteArray());
      // No field 7 exists past field 5, so the lookup returns false.
      assertFalse(in.readField(7));
      parcel.recycle();
   }
}
