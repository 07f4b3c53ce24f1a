package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RestrictTo;
import android.util.SparseIntArray;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class VersionedParcelParcel extends VersionedParcel {
   /**
    * Maps each field id to the position of its size header, which closeField() patches later.
    */
   private final SparseIntArray positionLookup = new SparseIntArray();
   private final Parcel parcel;
   private final String prefix;
   private int currentField;
   private int nextRead;
   private final int end;
   private final int offset;

   VersionedParcelParcel(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
   }

   VersionedParcelParcel(Parcel parcel, int start, int end, String prefix) {
      this.currentField = -1;
      this.nextRead = 0;
      this.parcel = parcel;
      this.offset = start;
      this.end = end;
      this.nextRead = this.offset;
      this.prefix = prefix;
   }

   // Walks the field headers (size, id) until the requested id is found
   private int readUntilField(int fieldId) {
      int position;
      int id;
      do {
         // Each header's size also covers the header, so adding it reaches the next field. The
         // scan resumes at nextRead, so fields must be looked up in the order they were written.
         position = this.nextRead;
         if(position >= this.end) {
            return -1;
         }

         this.parcel.setDataPosition(position);
         int size = this.parcel.readInt();
         id = this.parcel.readInt();
         this.nextRead = size + this.nextRead;
      } while(id != fieldId);

      return this.parcel.dataPosition();
   }

   @Override
   public void closeField() {
      if(this.currentField >= 0) {
         int start = this.positionLookup.get(this.currentField);
         int current = this.parcel.dataPosition();
         this.parcel.setDataPosition(start);
         // Example: a field with a single int payload gets size 12.
         this.parcel.writeInt(current - start);
         this.parcel.setDataPosition(current);
      }

   }

   @Override
   public void writeParcelable(Parcelable parcelable) {
      this.parcel.writeParcelable(parcelable, 0);
   }

   @Override
   public void writeString(String value) {
      this.parcel.writeString(value);
   }

   @Override
   public void writeByteArray(byte[] bytes) {
      if(bytes != null) {
         // -1 marks null, and readByteArray() returns null for any negative length.
         this.parcel.writeInt(bytes.length);
         this.parcel.writeByteArray(bytes);
      } else {
         this.parcel.writeInt(-1);
      }

   }

   @Override
   public boolean readField(int fieldId) {
      int position = this.readUntilField(fieldId);
      if(position == -1) {
         return false;
      } else {
         this.parcel.setDataPosition(position);
         return true;
      }
   }

   @Override
   protected VersionedParcel createSubParcel() {
      // The child ends where the field just found ends, or at the region end if no field has been
      // looked up yet.
      return new VersionedParcelParcel(this.parcel, this.parcel.dataPosition(), this.nextRead == this.offset ? this.end : this.nextRead, this.prefix + "  ");
   }

   @Override
   public void setOutputField(int key) {
      this.closeField();
      this.currentField = key;
      this.positionLookup.put(this.currentField, this.parcel.dataPosition());
      // This placeholder size stays until closeField() patches it.
      this.writeInt(0);
      this.writeInt(this.currentField);
   }

   @Override
   public void writeInt(int value) {
      this.parcel.writeInt(value);
   }

   @Override
   public byte[] readByteArray() {
      int length = this.parcel.readInt();
      if(length < 0) {
         return null;
      } else {
         byte[] bytes = new byte[length];
         this.parcel.readByteArray(bytes);
         return bytes;
      }
   }

   @Override
   public int readInt() {
      return this.parcel.readInt();
   }

   @Override
   public <T extends Parcelable> T readParcelable() {
      return this.parcel.readParcelable(VersionedParcelParcel.class.getClassLoader());
   }

   @Override
   public String readString() {
      return this.parcel.readString();
   }
}
