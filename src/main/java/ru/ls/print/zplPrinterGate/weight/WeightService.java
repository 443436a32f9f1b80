/*
 * Spring service bean for weight operations; it declares nothing but a logger.
 */
package ru.ls.print.zplPrinterGate.weight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WeightService {
    private static final Logger log = LoggerFactory.getLogger(WeightService.class);

}
