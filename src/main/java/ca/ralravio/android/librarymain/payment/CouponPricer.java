/*
 * Refreshes the cached ride pricing for a code from the API. When no pricing is cached for the
 * code or the stored update time is a day old, loadPricing enqueues a request, and the success
 * callback stores the result in CouponCache and records the new time in LocalSettings.
 */
package ca.ralravio.android.librarymain.payment;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.CouponCache;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Pricing;

import java.util.Date;

public class CouponPricer
{
    private static final Logger3 LOG = LoggerFactory.getLogger(CouponPricer.class);

    public static void loadPricing(final String code)
    {
        if (code != null && !code.isEmpty())
        {
            final CouponCache cache = CouponCache.getInstance();
            // The day threshold is 24*3600*1000 = 86,400,000 ms, within int range, and it is
            // compared with one timestamp shared by every code, so a successful fetch for any code
            // resets the age check for all of them.
            final LocalSettings settings = LocalSettings.load();

            // Fetch when nothing is cached for this code or the last update is at least a day old
            if (cache.pricings.get(code) == null || (new Date().getTime() - settings.lastTimeUpdatePricing) >= 24*3600*1000)
            {
                ApiClient.enqueueCall(null, ApiClient.service.getRidePricing(code), new ApiCallback<Pricing>()
                {
                    @Override
                    public void onSuccess(Call<Pricing> call, ApiResponse<Pricing> response)
                    {
                        // An unsuccessful response leaves cache and timestamp untouched, so the
                        // next call fetches again.
                        if (!response.isSuccessful())
                        {
                            return;
                        }

                        Pricing pricing = response.body();
                        cache.pricings.put(code, pricing);
                        cache.persist();

                        // The timestamp advances only after the pricing has been stored and
                        // persisted.
                        settings.lastTimeUpdatePricing = (new Date()).getTime();
                        settings.save();

                        LOG.info(code +" pricing: "+ pricing.toString());
                    }

                    @Override
                    public void onFailure(Call<Pricing> call, Throwable t) {}
                });
            }
        }
    }
}
