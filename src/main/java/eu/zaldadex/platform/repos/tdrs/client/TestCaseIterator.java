/*
 * Iterates a list of test case names read-only: a null list behaves as an empty one, and remove
 * always throws.
 */
package eu.zaldadex.platform.repos.tdrs.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestCaseIterator implements Iterator<String>
{
    private Iterator<String> testCaseNames;

    public TestCaseIterator(List<String> testCaseIds)
    {
        if(testCaseIds == null) testCaseNames = new ArrayList<String>().iterator();
        else testCaseNames = testCaseIds.iterator();
    }

    public boolean hasNext()
    {
        return testCaseNames.hasNext();
    }

    /**
     * Delegates to the list iterator, so calling past the end throws NoSuchElementException.
     */
    public String next()
    {
        return testCaseNames.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("This iterator does not support removing");
    }
}
