/*
 * Keeps string-keyed byte arrays in two parallel static Vectors and saves them to one record store
 * as alternating records, with keys at ids 1, 3, 5… and values at 2, 4, 6…. load reads those pairs
 * into memory through setBytes, and save overwrites the existing pairs by position and appends the
 * rest. Keys are lower-cased on both set and get. Integers are stored as five bytes, four
 * big-endian value bytes plus a check byte that getInt verifies.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStorage
{
    public static String storeName = "Worms.7650";
    
    /**
     * Parallel to values: the entry at index r in values belongs to the key at index r.
     */
    public static java.util.Vector keys = new Vector();
    public static java.util.Vector values = new Vector();

    /**
     * returns if the record store exists.
     */
    private static boolean storeExists()
    {
        String[] stores;
        stores = RecordStore.listRecordStores();
        if( stores==null ) return false;
        for( int r=0; r<stores.length; r++ )
        {
            if( storeName.equals(stores[r]) ) return true;
        }
        return false;
    }

    /**
     * returns true, if storage was loaded. stores the key-value mappings
     */
    public static boolean load()
    {
        // False tells the caller the store is absent, so it can write defaults.
        if( !storeExists() ) return false;

        try
        {
            RecordStore store;

            store=RecordStore.openRecordStore( storeName, true );

            int count=store.getNumRecords();

            // count>>1 pairs are read, so with count 5, ids 1 to 4 are loaded and the odd last
            // record is ignored.
            for( int r=0; r<count>>1; r++ )
            {
                String id=new String(store.getRecord((r<<1)+1));
                byte[] record = store.getRecord( (r<<1)+1+1 );

                setBytes( id, record );
            }
            store.closeRecordStore();
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * saves the key-value mappings to the record store.
     */
    public static void save()
    {
        try
        {
            RecordStore store;

            store=RecordStore.openRecordStore( storeName, true );
            
            int count=store.getNumRecords();
            
            // overwrite records that are already in the storage (the same keys)
            for( int r=0; r<count/2; r++ )
            {
                byte[] id = ((String) keys.elementAt(r)).getBytes();
                byte[] record = (byte[]) values.elementAt(r);

                store.setRecord( (r<<1)+1, id, 0, id.length );
                store.setRecord( (r<<1)+1+1, record, 0, record.length );
            }
            
            // add the records that are not in the storage yet (assumed, no multiple key-values to be in the rms)
            for( int r = 0; r < keys.size() - count/2; r++ )
            {
                byte[] id = ((String) keys.elementAt(count/2 + r)).getBytes();
                byte[] record = (byte[]) values.elementAt(count/2 + r);
                
                store.addRecord(id, 0, id.length);
                store.addRecord(record, 0, record.length);
            }
            
            store.closeRecordStore();
        }
        
        // fails.
        catch (Exception e)
        {
            System.out.println(e);
            return;
        }
    }

    public static byte[] getBytes( String name )
    {
        // Lower-casing matches setBytes, which makes lookups case-insensitive.
        name = name.toLowerCase();

        // this approach assumes that string keys are not allowed to be double entries.
        // the set-methods overwrite such in their vectors.
        for (int r=0;r<keys.size();r++)
            if (((String) keys.elementAt(r)).equals(name))
                return (byte[]) values.elementAt(r);
        
        return null;
    }

    public static String getString( String name )
    {
        byte[] record=getBytes( name );
        if( record!=null )
        {
            return new String( record );
        }
        else
        {
            return null;
        }
    }

    public static int getInt( String name )
    {
        byte[] record=getBytes( name );
        if( record!=null )
        {
            int a,b,c,d;
            // Bytes are signed in Java, so adding 256 restores the range 0 to 255.
            a=record[0];if(a<0)a+=256;
            b=record[1];if(b<0)b+=256;
            c=record[2];if(c<0)c+=256;
            d=record[3];if(d<0)d+=256;
            int crc;
            // The check sums offsets from each byte's low nibble; for value 1 the bytes are
            // 0,0,0,1, giving 15+64+32+14 = 125. The sum always lies between 66 and 126, so it
            // fits in one positive byte.
            crc=(15-(a&0x0F)) + (64-(b&0x0F)) + (32-(c&0x0F)) + (15-(d&0x0F));
            int crc_rms=record[4];if(crc_rms<0)crc_rms+=256;;
            if( crc==crc_rms )
            {
                // Rebuilds the big-endian int that setInt split up.
                return (a<<24)+(b<<16)+(c<<8)+(d<<0);
            }
            System.out.println("CRC-fail in variable '"+name+"'");
            // A failed check returns 0, the same as a missing key.
            return 0;
        }
        // A missing key prints the name and returns 0.
        System.out.println(name);
        return 0;
    }

    public static void setString( String name, String value )
    {
        setBytes( name, value.getBytes() );
    }

    public static void setInt( String name, int value )
    {
        int a,b,c,d;
        a=(value>>24)&0xFF;
        b=(value>>16)&0xFF;
        c=(value>>8)&0xFF;
        d=(value>>0)&0xFF;
        byte[] record = new byte[5];
        record[0]=(byte)a;
        record[1]=(byte)b;
        record[2]=(byte)c;
        record[3]=(byte)d;
        record[4]=(byte)((15-(a&0x0F)) + (64-(b&0x0F)) + (32-(c&0x0F)) + (15-(d&0x0F)));               
        setBytes( name, record );
    }

    public static void setBytes( String name, byte[] value )
    {
        name = name.toLowerCase();
        
        for ( int r = 0; r < keys.size(); r++ )
            if ( ((String) keys.elementAt(r)).equals(name) )
            {
                // Replaces the value in place, so the key keeps its position and save rewrites the
                // same record pair.
                values.setElementAt(value, r);
                return;
            }

        keys.addElement(name);
        values.addElement(value);
    }
}
