package com.calbedor.infra.util.cabfile;

import com.calbedor.infra.util.jazzlib.Inflater;

/**
 * One CAB data block with fixed 64 KiB buffers for the raw and decoded bytes; a single Inflater is
 * kept and reused across blocks.
 */
class CFData implements CabConstants {
    /**
     * checksum of this CFData entry
     */
    long csum;

    /**
     * number of bytes in this entry
     */
    int cbData;

    /**
     * number of uncompressed bytes in this entry
     */
    int cbUncomp;

    /**
     * block reserve data
     */
    byte[] abReserve;

    /**
     * the contents of this entry
     */
    byte ab[] = new byte[65536];

    /**
     * the decompressed contents of this entry
     */
    byte abUncomp[] = new byte[65536];

    private Inflater m_oInflater;

    /**
     * uncompress into the uncompressed buffer
     */
    void uncompress(int compressionType) throws Exception {
        // Only types 0 and 1 are decoded; every other value throws UnsupportedOperationException.
        switch (compressionType) {
            case 0: // none
                uncompress0();
                break;
            case 1: // MSZIP
                uncompress1();
                break;
            case 2:
                uncompressBad();
                break;
            case 3:
                uncompressBad();
                break;
            default:
                uncompressBad();
                break;
        }
    }

    /**
     * uncompress with 'none' compression...
     */
    void uncompress0() throws Exception {
        // Stored blocks are copied unchanged, so cbUncomp should equal cbData here.
        System.arraycopy(ab, 0, abUncomp, 0, cbData);
    }

    /**
     * uncompress with MSZIP compression
     */
    void uncompress1() throws Exception {
        if (m_oInflater == null) {
            m_oInflater = new Inflater(true);
        } else {
            m_oInflater.reset();
        }
        // Writes one zero byte just past the compressed data, so cbData must stay below 65536.
        ab[cbData] = 0;
        // Offset 2 skips the two-byte block prefix; the length cbData - 1 takes in the zero byte
        // written above as well.
        m_oInflater.setInput(ab, 2, cbData - 1); // skip the ZIP header bytes
        m_oInflater.inflate(abUncomp);
    }

    /**
     * we can't handle this yet, so just throw an exception.
     */
    void uncompressBad() {
        throw new UnsupportedOperationException("Unsupported compress method");
    }

}
