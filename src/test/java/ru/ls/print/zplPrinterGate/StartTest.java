/*
 * Starts the application with an empty print group and with a non-UUID one, and expects each
 * startup to fail with the message about the missing group.
 */
package ru.ls.print.zplPrinterGate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.NestedExceptionUtils;

class StartTest {

    @Test
    void refusesToStartWithoutValidPrintGroup() {
        for (String group : new String[]{"", "not-a-uuid"}) {
            Exception e = assertThrows(Exception.class, () -> SpringApplication.run(ZplPrinterGateApplication.class,
                    "--server.port=0", "--print.group.uuid=" + group));
            // Spring wraps the startup error, so the innermost cause carries the message.
            assertThat(NestedExceptionUtils.getMostSpecificCause(e).getMessage())
                    .startsWith("Группа печати не указана в параметре print.group.uuid");
        }
    }
}
