/*
 * Passes on only the documents of the inner iterator whose id is set in the given FixedBitSet, so
 * iteration yields the documents in both the iterator and the bit set.
 */
package net.pelvetor.lucene.tools;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.FilteredDocIdSetIterator;
import org.apache.lucene.util.FixedBitSet;

/**
 * Implementation of {@linkplain FilteredDocIdSetIterator} for {@linkplain FixedBitSet}.
 */
final class BitsDocIdSetIterator extends FilteredDocIdSetIterator
{
    final FixedBitSet bits;

    BitsDocIdSetIterator( DocIdSetIterator innerIter, FixedBitSet bits )
    {
        super( innerIter );
        this.bits = bits;
    }

    @Override
    protected boolean match( int doc )
    {
        return bits.get(doc);
    }
}
