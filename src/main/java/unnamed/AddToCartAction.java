/*
 * Gives BaseAction the action name for adding to a cart, and holds a one-million BigDecimal
 * constant.
 */
package unnamed;

import java.math.BigDecimal;

public class AddToCartAction extends BaseAction<AddToCartAction> {
    static final BigDecimal ONE_MILLION = BigDecimal.valueOf(1000000L);

    @Override
    String getActionName() {
        return "addToCart";
    }
}
