/*
 * Plain mutable holder for the four strings of an e-press directory record: Piece, Charpter, Sect
 * and Item. Each field is set and read through its own accessor with no checks, so it stays null
 * until it is set.
 */
package com.calbedor.components.wcm.epress;

/**
 * 电子报刊目录记录对象
 *
 */
class BookDir {

    private String m_sPiece;

    private String m_sCharpter;

    private String m_sSect;

    private String m_sItem;

    public BookDir() {

    }

    public String getCharpter() {
        return m_sCharpter;
    }

    public void setCharpter(String newCharpter) {
        m_sCharpter = newCharpter;
    }

    public String getItem() {
        return m_sItem;
    }

    public void setItem(String newItem) {
        m_sItem = newItem;
    }

    public String getPiece() {
        return m_sPiece;
    }

    public void setPiece(String newPiece) {
        m_sPiece = newPiece;
    }

    public String getSect() {
        return m_sSect;
    }

    public void setSect(String newSect) {
        m_sSect = newSect;
    }
    
}
