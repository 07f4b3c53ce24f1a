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
public class b_2Test {

   @Test
   public void fieldsReadBackById() {
      Parcel parcel = Parcel.obtain();
      b_2 out = new b_2(parcel);
      out.b(1);
      out.c(42);
      out.b(2);
      out.a("name");
      out.b(5);
      out.a(new byte[] {3, 1, 4});
      out.a();

      parcel.setDataPosition(0);
      b_2 in = new b_2(parcel);
      assertTrue(in.a(1));
      assertEquals(42, in.e());
      // Field 2 is skipped by its size header.
      assertTrue(in.a(5));
      assertArrayEquals(new byte[] {3, 1, 4}, in.d());
      assertFalse(in.a(7));
      parcel.recycle();
   }
}
