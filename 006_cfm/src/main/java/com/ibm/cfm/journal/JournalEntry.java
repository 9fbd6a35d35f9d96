package com.ibm.cfm.journal;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * A journal entry, stored by name. Its id is a String, so it extends BaseDataImpl rather than
 * DataImpl.
 */
public class JournalEntry extends BaseDataImpl {
   private static final long serialVersionUID = 1L;

   public String name;
   public String id;
   public String uid;
   public Long lastUpdateDate;

   @Override
   public String toString() {
      return "JournalEntry [name=" + name + ", id=" + id + ", uid=" + uid + ", lastUpdateDate=" + lastUpdateDate + "]";
   }
}
