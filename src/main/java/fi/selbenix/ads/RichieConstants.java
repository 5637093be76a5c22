package fi.selbenix.ads;

class RichieConstants
{
    /**
     * Package-private, so only code in fi.selbenix.ads reads this version.
     */
    static final String SDK_VERSION = "202503025";

    public RichieConstants()
    {

    }
}
