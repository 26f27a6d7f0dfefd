/*
 * Keeps typed metadata as a list of entries looked up by key and type together, so an int and a
 * string stored under the same key are separate entries. Each put scans the list and either
 * replaces a same-typed entry with that key in place, keeping its position, or appends a new one.
 * The list is created on the first put, so reads before that return the default or null. Array and
 * byte entries copy their input, and empty input is refused.
 */
package com.samsung.samm.lib.core;

import java.util.LinkedList;

public final class KeyValueStore
{
    public abstract class Entry
    {
        /**
         * Set by each subclass constructor; the put methods refuse null keys, so stored keys are
         * never null, which the equals calls in the lookups rely on.
         */
        protected String key = null;

        public final String getKey()
        {
            return key;
        }
    }

    public final class IntEntry extends Entry
    {
        private int value;

        public IntEntry(String key, int value)
        {
            this.key = key;
            this.value = value;
        }

        public final int getIntValue()
        {
            return value;
        }
    }

    public final class BooleanEntry extends Entry
    {
        private boolean value;

        public BooleanEntry(String key, boolean value)
        {
            this.key = key;
            this.value = value;
        }

        public final boolean getValue()
        {
            return value;
        }
    }

    public final class StringEntry extends Entry
    {
        private String value;

        public StringEntry(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public final String getStringValue()
        {
            return value;
        }
    }

    public final class StringArrayEntry extends Entry
    {
        private String[] values;

        public StringArrayEntry(String key, String[] values)
        {
            this.key = key;
            // Null and empty arrays are both stored as null; otherwise the array is copied, so
            // later changes to the caller's array do not reach the entry, though the String
            // elements are shared.
            if ((values != null) && (values.length > 0))
            {
                this.values = new String[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    this.values[i] = values[i];
                }
            }
            else
            {
                this.values = null;
            }
        }

        public final String[] getStringValues()
        {
            // Each call returns a fresh copy, or null when nothing is stored.
            if ((values != null) && (values.length > 0))
            {
                String[] copiedValues = new String[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    copiedValues[i] = values[i];
                }
                return copiedValues;
            }
            return null;
        }
    }

    public final class BytesEntry extends Entry
    {
        private byte[] value;

        public BytesEntry(String key, byte[] value)
        {
            this.key = key;
            // Same copy rule as the string array entry: a new byte array, or null for null or
            // empty input.
            if ((value != null) && (value.length > 0))
            {
                this.value = new byte[value.length];
                for (int i = 0; i < value.length; i++)
                {
                    this.value[i] = value[i];
                }
            }
            else
            {
                this.value = null;
            }
        }

        public final byte[] getBytes()
        {
            if ((value != null) && (value.length > 0))
            {
                byte[] copiedValues = new byte[value.length];
                for (int i = 0; i < value.length; i++)
                {
                    copiedValues[i] = value[i];
                }
                return copiedValues;
            }
            return null;
        }
    }

    private LinkedList<Entry> entries = null;

    public final boolean putString(String key, String value)
    {
        if ((key == null) || (value == null))
        {
            return false;
        }

        if (entries == null)
        {
            entries = new LinkedList<Entry>();
        }

        int i = 0;
        for (Entry entry : entries)
        {
            // The entry is swapped for a new one through set() and the method returns at once, so
            // the loop never continues over the changed list.
            if ((entry instanceof StringEntry) && (entry.key.equals(key)))
            {
                entries.set(i, new StringEntry(key, value));
                return true;
            }
            i++;
        }
        // LinkedList.add always returns true, so a non-null key and value always succeed.
        return entries.add(new StringEntry(key, value));
    }

    public final boolean putInt(String key, int value)
    {
        // Only the key is checked here, as an int cannot be null.
        if (key == null)
        {
            return false;
        }

        if (entries == null)
        {
            entries = new LinkedList<Entry>();
        }

        int i = 0;
        for (Entry entry : entries)
        {
            if ((entry instanceof IntEntry) && (entry.key.equals(key)))
            {
                entries.set(i, new IntEntry(key, value));
                return true;
            }
            i++;
        }
        return entries.add(new IntEntry(key, value));
    }

    public final int getInt(String key, int defaultValue)
    {
        if ((key == null) || (entries == null))
        {
            return defaultValue;
        }

        // The first IntEntry with the key is the only one, since puts replace instead of adding.
        for (Entry entry : entries)
        {
            if ((entry instanceof IntEntry) && (entry.key.equals(key)))
            {
                return ((IntEntry) entry).value;
            }
        }
        return defaultValue;
    }

    public final boolean putBoolean(String key, boolean value)
    {
        if (key == null)
        {
            return false;
        }

        if (entries == null)
        {
            entries = new LinkedList<Entry>();
        }

        int i = 0;
        for (Entry entry : entries)
        {
            if ((entry instanceof BooleanEntry) && (entry.key.equals(key)))
            {
                entries.set(i, new BooleanEntry(key, value));
                return true;
            }
            i++;
        }
        return entries.add(new BooleanEntry(key, value));
    }

    public final boolean putStringArray(String key, String[] values)
    {
        // Null and empty arrays are refused, so an existing array entry cannot be cleared or
        // emptied through this method.
        if ((key == null) || (values == null) || (values.length <= 0))
        {
            return false;
        }
        if (entries == null)
        {
            entries = new LinkedList<Entry>();
        }
        int i = 0;
        for (Entry entry : entries)
        {
            if ((entry instanceof StringArrayEntry) && (entry.key.equals(key)))
            {
                entries.set(i, new StringArrayEntry(key, values));
                return true;
            }
            i++;
        }
        entries.add(new StringArrayEntry(key, values));
        return true;
    }

    public final String[] getStringArray(String key)
    {
        if (entries != null)
        {
            for (Entry entry : entries)
            {
                if ((entry instanceof StringArrayEntry) && (entry.key.equals(key)))
                {
                    // Returns the entry's own array rather than a copy, so changes to it are seen
                    // by later reads; a null key matches nothing and yields null.
                    return ((StringArrayEntry) entry).values;
                }
            }
        }
        return null;
    }

    public final boolean putBytes(String key, byte[] values)
    {
        // Same rules as putStringArray: empty input is refused and the bytes are copied by
        // BytesEntry.
        if ((key == null) || (values == null) || (values.length <= 0))
        {
            return false;
        }
        if (entries == null)
        {
            entries = new LinkedList<Entry>();
        }
        int i = 0;
        for (Entry entry : entries)
        {
            if ((entry instanceof BytesEntry) && (entry.key.equals(key)))
            {
                entries.set(i, new BytesEntry(key, values));
                return true;
            }
            i++;
        }
        entries.add(new BytesEntry(key, values));
        return true;
    }

    public final LinkedList<Entry> getEntries()
    {
        // The live list, or null before the first put; changes made through it alter the store.
        return entries;
    }
}
