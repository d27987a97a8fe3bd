/*
 * JUnit tests that resolve each validator by name from a Nucleus started on the "stubs/config" and
 * "config" paths. Each test calls validate and checks both the boolean result and the messages
 * listed under the element id in the errors map. The class setup starts the container and sets a
 * current request with Locale.US before any test runs, and clears that request after all of them.
 * All tests share the one container and request.
 */
package atg.remote.promotion.template.validators;

import atg.nucleus.Nucleus;
import atg.remote.promotion.template.model.AssetModel;
import atg.remote.promotion.template.model.ElementState;
import atg.repository.editingtemplate.TemplateException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Each validator as the container configures it: its rule on good and bad values, and its error. */
public class ValidatorsTest {

  private static Nucleus sNucleus;

  @BeforeClass
  public static void startContainer() {
    sNucleus = new Nucleus("stubs/config", "config");
    // Validators that read the current request find this one, with the US locale under which the
    // tests expect "1,000" to be accepted.
    ServletUtil.setCurrentRequest(new DynamoHttpServletRequest(sNucleus, Locale.US));
  }

  @AfterClass
  public static void endRequest() {
    // Clears the request set in startContainer so it is not left set once this class has run.
    ServletUtil.setCurrentRequest(null);
  }

  private static Validator validator(String pName) {
    return (Validator) sNucleus.resolveName("/atg/remote/promotion/template/validators/" + pName);
  }

  private static ElementState state(String pId, Object pValue, boolean pEnabled) {
    ElementState state = new ElementState();
    state.setElementID(pId);
    state.setValue(pValue);
    state.setEnabled(pEnabled);
    return state;
  }

  /** Validates an enabled element "e" holding the value; the errors land in pErrors. */
  private static boolean check(String pName, Object pValue, Map<String, List> pErrors) throws TemplateException {
    // The list holds only the enabled element "e", carrying the same value that is passed as the
    // value argument.
    ArrayList<ElementState> states = new ArrayList<>(Arrays.asList(state("e", pValue, true)));
    // Passes the element id, the errors map, the element type "textInput", the value, the full
    // state list and null as the last argument.
    return validator(pName).validate("e", pErrors, "textInput", pValue, states, null);
  }

  @Test
  public void numberValidatorRejectsTextAndUnknownElements() throws Exception {
    Map<String, List> errors = new HashMap<>();
    assertFalse(check("NumberValidator", "12x", errors));
    // Errors are a list per element id; the message quotes the rejected value.
    assertEquals(Arrays.asList("12x is not a valid number."), errors.get("e"));
    errors.clear();
    assertTrue(check("NumberValidator", "12.5", errors));
    assertTrue(errors.isEmpty());
    // An id missing from the state list throws TemplateException instead of adding an entry to the
    // errors map.
    try {
      validator("NumberValidator").validate("other", errors, "textInput", "1", new ArrayList<>(), null);
      fail();
    }
    catch (TemplateException e) {
      assertEquals("The template has no element other.", e.getMessage());
    }
  }

  @Test
  public void positiveNumberValidatorRejectsZero() throws Exception {
    Map<String, List> errors = new HashMap<>();
    // Zero fails with the same message as non-numeric text, while 0.5 passes, so only values
    // strictly above zero are accepted.
    assertFalse(check("PositiveNumberValidator", "0", errors));
    assertEquals(Arrays.asList("0 is not a valid number."), errors.get("e"));
    assertTrue(check("PositiveNumberValidator", "0.5", new HashMap<>()));
  }

  @Test
  public void limitValidatorSkipsDisabledLimits() throws Exception {
    Map<String, List> errors = new HashMap<>();
    assertFalse(check("LimitValidator", "-2", errors));
    assertEquals(Arrays.asList("-2 is not a valid number."), errors.get("e"));
    assertTrue(check("LimitValidator", "1,000", new HashMap<>()));
    // The same "abc" that fails when enabled passes once the element is disabled, so a disabled
    // element is not checked.
    ArrayList<ElementState> disabled = new ArrayList<>(Arrays.asList(state("e", "abc", false)));
    assertTrue(validator("LimitValidator").validate("e", errors, "textInput", "abc", disabled, null));
  }

  @Test
  public void localeNumberValidatorKeepsToItsBounds() throws Exception {
    Map<String, List> errors = new HashMap<>();
    // 100 passes and 100.5 fails, with the same message that non-numeric text gets.
    assertFalse(check("LocaleNumberValidator", "100.5", errors));
    assertEquals(Arrays.asList("100.5 is not a valid number."), errors.get("e"));
    assertTrue(check("LocaleNumberValidator", "100", new HashMap<>()));
    assertFalse(check("LocaleNumberValidator", "ten", new HashMap<>()));
  }

  @Test
  public void dateValidatorWantsTheEndAfterTheStart() throws Exception {
    // The validator reads the start date from the "startDate" state in the list, not from an
    // argument; dates are given as "yyyy-mm-dd hh:mm:ss" text.
    ArrayList<ElementState> states = new ArrayList<>(Arrays.asList(
        state("startDate", "2026-03-01 00:00:00", true), state("endDate", "2026-02-01 00:00:00", true)));
    Map<String, List> errors = new HashMap<>();
    Validator dates = validator("DateValidator");
    assertFalse(dates.validate("endDate", errors, "date", "2026-02-01 00:00:00", states, null));
    assertEquals(Arrays.asList("The end date must be later than the start date."), errors.get("endDate"));
    states.get(1).setValue("2026-04-01 00:00:00");
    assertTrue(dates.validate("endDate", new HashMap<>(), "date", "2026-04-01 00:00:00", states, null));
    states.get(0).setValue("2999-01-01 00:00:00");
    // An end date in another format fails whether the start lies after it or before it (next
    // call), so an unreadable date is rejected rather than skipped.
    states.get(1).setValue("05/10/2024");
    assertFalse(dates.validate("endDate", new HashMap<>(), "date", "05/10/2024", states, null));
    states.get(0).setValue("2020-01-01 00:00:00");
    assertFalse(dates.validate("endDate", new HashMap<>(), "date", "05/10/2024", states, null));
    // An unreadable start date also fails, even with a far-future end.
    states.get(0).setValue("05/10/2024");
    states.get(1).setValue("2999-01-01 00:00:00");
    assertFalse(dates.validate("endDate", new HashMap<>(), "date", "2999-01-01 00:00:00", states, null));
  }

  @Test
  public void regexValidatorMatchesTheWholeValue() throws Exception {
    Map<String, List> errors = new HashMap<>();
    // "12a" begins with digits yet fails, so a match on a prefix is not enough.
    assertFalse(check("RegexValidator", "12a", errors));
    assertEquals(Arrays.asList("The value does not have the required format."), errors.get("e"));
    assertTrue(check("RegexValidator", "12", new HashMap<>()));
  }

  @Test
  public void regexLocaleValidatorReadsLocalizedNumbersAndRejectsZero() throws Exception {
    assertTrue(check("RegexLocaleValidator", "1,000", new HashMap<>()));
    Map<String, List> errors = new HashMap<>();
    // Zero and non-numeric text fail with different messages, so the two cases are reported apart.
    assertFalse(check("RegexLocaleValidator", "0", errors));
    assertEquals(Arrays.asList("The value does not have the required format."), errors.get("e"));
    errors.clear();
    assertFalse(check("RegexLocaleValidator", "abc", errors));
    assertEquals(Arrays.asList("The value is not a valid number."), errors.get("e"));
  }

  @Test
  public void assetSelectionValidatorWantsQuantitiesAboveZero() throws Exception {
    AssetModel none = new AssetModel();
    none.setQuantity("0");
    AssetModel two = new AssetModel();
    two.setQuantity("2");
    Map<String, List> errors = new HashMap<>();
    // A list fails when any asset has quantity "0", even though another has 2; a lone AssetModel
    // outside a list is accepted too.
    assertFalse(check("AssetSelectionValidator", new ArrayList<>(Arrays.asList(two, none)), errors));
    assertEquals(Arrays.asList("The quantity must be greater than zero."), errors.get("e"));
    assertTrue(check("AssetSelectionValidator", two, new HashMap<>()));
  }
}
