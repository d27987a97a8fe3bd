/*
 * Loads the promotion expression context from a stub Nucleus configuration and checks what the
 * pricing rule and criteria editors offer. Setup sets a US-locale current request before resolving
 * the context. Tests read property names per path, toggle a hidden property, add a property at
 * runtime, check aggregator choices and their order, and read the flat criteria context with
 * localized names and editor tags.
 */
package atg.remote.promotion.expreditor;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The properties and choices that the pricing rule and criteria editors offer. */
public class PromotionExpressionContextTest {

  private Nucleus mNucleus;
  private PromotionExpressionContext mContext;

  @Before
  public void start() {
    // The Nucleus reads the stub configuration first, then the main config path.
    mNucleus = new Nucleus("stubs/config", "config");
    // The request is set before the context is resolved, so lookups in setup and tests find a
    // current request with a US locale.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(mNucleus, Locale.US));
    mContext = (PromotionExpressionContext) mNucleus.resolveName("/atg/remote/promotion/expreditor/PromotionExpressionContext");
  }

  private List<String> names(String pPath) throws Exception {
    // Returns the property names the context's bean info gives for a path such as "order".
    return Arrays.asList(mContext.getBeanInfo(pPath).getPropertyNames());
  }

  @Test
  public void pathsListTheirPropertiesLessTheExcludedOnes() throws Exception {
    // Compared as a set because only membership is fixed here: order offers exactly these two
    // properties.
    assertEquals(Set.of("state", "totalCommerceItemCount"), new HashSet<>(names("order")));
    assertTrue(names("item").contains("quantity") && !names("item").contains("id"));
    assertEquals(List.of("shippingMethod"), names("shippingGroup"));
    assertTrue(names("product").containsAll(List.of("displayName", "childSKUs")));
    assertTrue(names("sku").contains("parentProducts"));
    assertTrue(names("profile").contains("login"));
    assertTrue(names("locale").contains("country"));

    // password is hidden by default. updateBeanInfoProperty un-hides it, and the next getBeanInfo
    // still shows it visible.
    assertTrue(mContext.getBeanInfo("profile").getPropertyDescriptor("password").isHidden());
    assertFalse(mContext.updateBeanInfoProperty("profile", "password").getPropertyDescriptor("password").isHidden());
    assertFalse(mContext.getBeanInfo("profile").getPropertyDescriptor("password").isHidden());

    GSAItemDescriptor product = (GSAItemDescriptor) ((Repository) mNucleus.resolveName("/atg/commerce/catalog/ProductCatalog")).getItemDescriptor("product");
    RepositoryPropertyDescriptor brand = new RepositoryPropertyDescriptor("brand");
    brand.setPropertyType(String.class);
    // A property added to the catalog's product descriptor at runtime appears in the next names()
    // call.
    product.addProperty(brand);
    assertTrue(names("product").contains("brand"));
  }

  @Test
  public void aggregatorChoicesComeFromTheAggregatorManager() {
    // The cast is unchecked. Comparing List.copyOf of the key set asserts key order as well as
    // content.
    Map<String, Map> qualifier = (Map<String, Map>) mContext.getContextData("qualifierAggregator");
    assertEquals(List.of("_SELECT_", "aggregatorOperation[total]aggregatorInfo[quantity]", "aggregatorOperation[total]aggregatorInfo[amount]",
        "aggregatorOperation[average]aggregatorInfo[amount]", "aggregatorOperation[maximum]aggregatorInfo[amount]",
        "aggregatorOperation[minimum]aggregatorInfo[amount]"), List.copyOf(qualifier.keySet()));
    assertEquals("Average Amount of items", qualifier.get("aggregatorOperation[average]aggregatorInfo[amount]").get("localizedName"));
    Map<String, Map> target = (Map<String, Map>) mContext.getContextData("targetAggregator");
    // The target aggregator offers only the total-quantity choice.
    assertEquals(List.of("aggregatorOperation[total]aggregatorInfo[quantity]"), List.copyOf(target.keySet()));
  }

  @Test
  public void criteriaContextGivesFlatLocalizedProperties() throws Exception {
    DynamicBeanInfo criteria = ((PromotionPropertyExpressionContext) mNucleus.resolveName(
        "/atg/remote/promotion/expreditor/PromotionPropertyExpressionContext")).getBeanInfo(null);
    assertTrue(Arrays.asList(criteria.getPropertyNames()).containsAll(List.of("_SELECT_", "contentGroup",
        "item.auxiliaryData.productRef.displayName", "item.auxiliaryData.catalogRef.discountable")));
    // thumbnailImage is left out of the criteria properties.
    assertFalse(criteria.hasProperty("item.auxiliaryData.productRef.thumbnailImage"));
    assertEquals("Content group", criteria.getPropertyDescriptor("contentGroup").getDisplayName());
    PromotionProperty discountable = (PromotionProperty) criteria.getPropertyDescriptor("item.auxiliaryData.catalogRef.discountable");
    assertEquals("SKU Discountable", discountable.getDisplayName());
    // The first tag of the property's US-locale editor is "Yes".
    assertEquals("Yes", discountable.createLocalePropertyEditor(Locale.US).getTags()[0]);
  }
}
