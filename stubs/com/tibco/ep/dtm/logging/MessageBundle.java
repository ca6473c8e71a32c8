// Stand-in for the node runtime's message bundle base class: fills a bundle class's public static
// String fields from the properties resource named after that class.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public abstract class MessageBundle
{
    public static void initializeMessages(Class<?> bundleClass)
    {
        Properties messages = new Properties();
        String resource = bundleClass.getSimpleName() + ".properties";
        try (InputStream in = bundleClass.getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new IllegalStateException("missing message resource " + resource);
            }
            messages.load(in);
            for (Field field : bundleClass.getFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
                {
                    String message = messages.getProperty(field.getName());
                    if (message == null)
                    {
                        throw new IllegalStateException("missing message " + field.getName() + " in " + resource);
                    }
                    field.set(null, message);
                }
            }
        }
        catch (IOException | IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
