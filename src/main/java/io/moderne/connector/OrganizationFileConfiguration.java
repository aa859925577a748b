/*
 * Lombok data bean carrying two nullable path strings, reposCsvPath and idMappingPath, with
 * getters, setters and both constructors.
 */
package io.moderne.connector;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationFileConfiguration {
    private @Nullable String reposCsvPath;

    private @Nullable String idMappingPath;
}
