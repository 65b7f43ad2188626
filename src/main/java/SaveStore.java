/*
 * Keeps one small integer in the record store "Pf1", which the constructor opens or creates. Each
 * save appends a new one-byte record. Loading reads the record whose ID is one below the next
 * record ID.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore
{

    public SaveStore()
    {
        store = null;
        try
        {
            store = RecordStore.openRecordStore("Pf1", true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only the low 8 bits are stored, so saveValue(300) keeps 44. Each call adds a record rather
     * than replacing one.
     */
    public void saveValue(int value)
    {
        byte data[] = new byte[2];
        data[0] = (byte)value;
        try
        {
            store.addRecord(data, 0, 1);
        }
        catch(Exception exception)
        {
            System.out.println("addRecord error");
            exception.printStackTrace();
        }
    }

    /**
     * The byte comes back signed, so saved values 128..255 read as negative. Any failure returns
     * 1, including an empty store where record ID 0 is requested.
     */
    public int loadLastValue()
        throws Exception
    {
        byte record[] = new byte[2];
        try
        {
            record = store.getRecord(nextRecordId() - 1);
        }
        catch(Exception exception)
        {
            System.out.println("getRecord error");
            exception.printStackTrace();
            return 1;
        }
        return record[0];
    }

    /**
     * Returns 0 on failure, which makes loadLastValue ask for ID -1 and fall back to 1.
     */
    public int nextRecordId()
    {
        try
        {
            return store.getNextRecordID();
        }
        catch(Exception exception)
        {
            System.out.println("getRecordid error");
            exception.printStackTrace();
            return 0;
        }
    }

    public RecordStore store;
}
