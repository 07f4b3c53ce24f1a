package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RestrictTo;
import android.util.SparseIntArray;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class b_2 extends a_2 {
   /**
    * Maps each field id to the position of its size header, which a() patches later.
    */
   private final SparseIntArray a = new SparseIntArray();
   private final Parcel b;
   private final String e;
   private int f;
   private int g;
   private final int d;
   private final int c;

   b_2(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
   }

   b_2(Parcel parcel, int start, int end, String prefix) {
      this.f = -1;
      this.g = 0;
      this.b = parcel;
      this.c = start;
      this.d = end;
      this.g = this.c;
      this.e = prefix;
   }

   // Walks the field headers (size, id) until the requested id is found
   private int d(int fieldId) {
      int offset;
      int id;
      do {
         // Each header's size also covers the header, so adding it reaches the next field. The
         // scan resumes at g, so fields must be looked up in the order they were written.
         offset = this.g;
         if(offset >= this.d) {
            return -1;
         }

         this.b.setDataPosition(offset);
         offset = this.b.readInt();
         id = this.b.readInt();
         this.g = offset + this.g;
      } while(id != fieldId);

      return this.b.dataPosition();
   }

   @Override
   public void a() {
      int current = this.f;
      if(current >= 0) {
         int start = this.a.get(current);
         current = this.b.dataPosition();
         this.b.setDataPosition(start);
         // Example: a field with a single int payload gets size 12.
         this.b.writeInt(current - start);
         this.b.setDataPosition(current);
      }

   }

   @Override
   public void a(Parcelable parcelable) {
      this.b.writeParcelable(parcelable, 0);
   }

   @Override
   public void a(String value) {
      this.b.writeString(value);
   }

   @Override
   public void a(byte[] bytes) {
      if(bytes != null) {
         // -1 marks null, and d() returns null for any negative length.
         this.b.writeInt(bytes.length);
         this.b.writeByteArray(bytes);
      } else {
         this.b.writeInt(-1);
      }

   }

   @Override
   public boolean a(int fieldId) {
      fieldId = this.d(fieldId);
      if(fieldId == -1) {
         return false;
      } else {
         this.b.setDataPosition(fieldId);
         return true;
      }
   }

   @Override
   protected a_2 b() {
      Parcel parcel = this.b;
      // The child ends where the field just found ends, or at the region end if no field has been
      // looked up yet.
      return new b_2(parcel, parcel.dataPosition(), this.g == this.c ? this.d : this.g, this.e + "  ");
   }

   @Override
   public void b(int key) {
      this.a();
      this.f = key;
      this.a.put(this.f, this.b.dataPosition());
      // This placeholder size stays until a() patches it.
      this.c(0);
      this.c(this.f);
   }

   @Override
   public void c(int value) {
      this.b.writeInt(value);
   }

   @Override
   public byte[] d() {
      int length = this.b.readInt();
      if(length < 0) {
         return null;
      } else {
         byte[] bytes = new byte[length];
         this.b.readByteArray(bytes);
         return bytes;
      }
   }

   @Override
   public int e() {
      return this.b.readInt();
   }

   @Override
   public <T extends Parcelable> T f() {
      return this.b.readParcelable(b_2.class.getClassLoader());
   }

   @Override
   public String g() {
      return this.b.readString();
   }
}
