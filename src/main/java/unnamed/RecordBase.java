package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record-store base of GameData: opens, creates and closes the store named by recordName and
 * hands over to the subclass, which reads and writes the records.
 */
public abstract class RecordBase {
  protected RecordStore recordStore;
  protected String recordName;

  public RecordBase(String name) {
    recordName = name;
  }

  /**
   * Opens the store, creating it when it does not exist. A new, empty store gets the default
   * records first; the store, new or not, is read back when load is true.
   */
  public final void openStore(boolean load) throws Exception {
    recordStore = RecordStore.openRecordStore(recordName, true);
    if (recordStore.getNumRecords() == 0) {
      createDefaultData();
    }
    if (load) {
      loadData();
    }
  }

  public final void closeStore() throws Exception {
    recordStore.closeRecordStore();
    recordStore = null;
  }

  public abstract void loadData() throws Exception;

  public abstract void createDefaultData() throws Exception;

  public abstract void updateData() throws Exception;
}
