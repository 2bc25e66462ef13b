/*
 * Small working replacement of the ZBar barcode reader API (not served by any registry here): the
 * symbols that the last ImageScanner.scanImage decoded. Only the members that the app calls.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public final class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(final List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
